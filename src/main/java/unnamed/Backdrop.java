package unnamed;

/**
 * The panel of state 21: the results of the last run, or the world map with one world's details.
 */
public final class Backdrop {

    private final int top;
    private boolean worldView;
    private int[] values;
    private int world;
    private int marker;
    private int stat;
    private String title;
    private String info;
    private boolean arrows;
    private boolean blink;
    private int time;

    public Backdrop(int top) {
        this.top = top;
    }

    /**
     * Shows world's details under the map; the marker sits under world marker and blinks when
     * asked to; arrows show where left and right lead to another world.
     */
    public void showWorld(int[] progress, int world, int stat, String title, int marker, boolean arrows, boolean blink) {
        worldView = true;
        values = progress;
        this.world = world;
        this.stat = stat;
        this.title = title;
        this.marker = marker;
        this.arrows = arrows;
        this.blink = blink;
    }

    public void showResults(int[] goals, int stat, String title, String info) {
        worldView = false;
        values = goals;
        this.stat = stat;
        this.title = title;
        this.info = info;
    }

    public void update(int delta) {
        time += delta;
    }

    public void paint(Painter g) {
        int width = Device.getWidth();
        int y = top;
        g.tint = -1;
        g.setFont(Painter.BOLD);
        g.drawString(title, width >> 1, y, 17);
        y += Painter.fontHeight(Painter.BOLD) + GAP;
        // In world view there is one box per entry of values; the results view always shows GOALS
        // boxes and reads only that many goals.
        int count = worldView ? values.length : GOALS;
        // Box size comes from the world count, not from count, so goal boxes match world boxes.
        // With width 176: (176 - 16) / 8 - 2 = 18.
        int box = (width - (MARGIN << 1)) / MainCanvas.levelCounts.length - GAP;
        // Centres the row, dropping the gap after the last box. Three boxes of 18 on width 176:
        // (176 - 60 + 2) / 2 = 59.
        int x = (width - count * (box + GAP) + GAP) >> 1;
        // A world's box fills when its levels are done, a goal's when it was met.
        for (int i = 0; i < count; i++) {
            boolean full = worldView ? values[i] >= MainCanvas.levelCounts[i] : values[i] != 0;
            g.paintMode = full ? 1 : 3;
            g.strokeColor = GameState.FRAME_LINE;
            g.fillColor = worldView && i == world ? GameState.SELECTED_FILL : GameState.FRAME_FILL;
            g.fillRect(x + i * (box + GAP), y, box, box);
        }
        // When blinking, the marker shows for BLINK_MS and then hides for BLINK_MS, using the time
        // summed by update.
        if (worldView && (!blink || (time / BLINK_MS) % 2 == 0)) {
            g.paintMode = 1;
            g.fillRect(x + marker * (box + GAP), y + box + GAP, box, GAP);
        }
        // Moves past the boxes and the marker strip, which sits one GAP below the boxes and is GAP
        // tall.
        y += box + (GAP << 2);
        g.setFont(Painter.PLAIN);
        if (worldView) {
            int middle = y + Painter.fontHeight(Painter.PLAIN);
            // An arrow appears only on a side that has a neighbouring world.
            if (arrows && world > 0) {
                g.drawImage(565, MARGIN, middle, 6);
            }
            if (arrows && world < values.length - 1) {
                g.drawImage(566, width - MARGIN, middle, 10);
            }
            // The world's name, then its levels as "done / total".
            y = drawLines(g, TextTable.get(MainCanvas.worldNameIds[world]) + "\n" + values[world] + " / "
                    + MainCanvas.levelCounts[world], y);
        } else if (info != null) {
            y = drawLines(g, info, y);
        }
        drawLines(g, TextTable.get(STAT_LABEL) + ": " + stat, y);
    }

    // Draws the text's lines centred through a label row and returns the y below them.
    private static int drawLines(Painter g, String text, int y) {
        ListRow row = ListRow.createLabel(text, Painter.PLAIN);
        row.layout(Device.getWidth());
        row.draw(g, 0, y);
        return y + row.height;
    }

    private static final int GOALS = 3;
    private static final int GAP = 2;
    private static final int MARGIN = 8;
    private static final int BLINK_MS = 250;
    private static final int STAT_LABEL = 36;
}
