package unnamed;

/**
 * The one static hub the screens share: the canvas, the sound, the menu screens' state, the play
 * screen, the soft-key labels and the colour palette.
 */
public final class GameState {

    private static final int PALETTE_SIZE = 216;

    public static MainCanvas canvas;
    public static SoundController audio;
    public static Settings menus;
    public static PlayScreen playScreen;
    /** The screen Settings' sound prompt hands on to. */
    public static Screen resumeScreen;
    public static int softKeyHeight;
    public static long keyHistory;
    public static boolean cheatsEnabled;
    /** Nothing in the game sets this; while set, the menus keep their screens as they are. */
    static boolean locked;
    /** Label ids of the right (back) and left (select) soft keys; -1 shows none. */
    static int backLabel = -1;
    static int selectLabel = -1;

    /** {first index, count} in palette of the colour, style and theme regions. */
    public static final int[][] paletteRanges = {{0, 2}, {2, 2}, {4, 2}};
    /** A whole palette for each colour of Settings.colorPalettes. */
    public static final int[][] paletteSets = new int[Settings.colorPalettes.length][];
    public static final int[] palette;
    // Declared before the static block, which reads it.
    /** Tints of upgrade tiers 0 (fully upgraded) to 4, at the palette indexes in Settings.tierColors. */
    private static final int[] TIER_TINTS = {0xFFC000, 0x20C020, 0x2080FF, 0xFF8020, 0x909090};

    static {
        // Every set is PALETTE_SIZE long; entries outside the regions and the tints stay 0.
        for (int i = 0; i < paletteSets.length; i++) {
            int[] set = new int[PALETTE_SIZE];
            for (int r = 0; r < paletteRanges.length; r++) {
                System.arraycopy(Settings.colorPalettes[i], 0, set, paletteRanges[r][0], paletteRanges[r][1]);
            }
            // The five tints go in one run starting at the first tier's index.
            System.arraycopy(TIER_TINTS, 0, set, Settings.tierColors[0], TIER_TINTS.length);
            paletteSets[i] = set;
        }
        palette = new int[PALETTE_SIZE];
        // palette is its own array, so writing to it leaves paletteSets[0] as built.
        System.arraycopy(paletteSets[0], 0, palette, 0, PALETTE_SIZE);
    }

    public static boolean isLocked() {
        return locked;
    }

    public static void setSoftKeys(int back, int select) {
        backLabel = back;
        selectLabel = select;
    }

    /**
     * The framed box of the pause menu and the hint box: a light fill inside a dark outline.
     */
    public static void drawFrame(Painter g, int x, int y, int width, int height) {
        g.paintMode = 3;
        g.fillColor = FRAME_FILL;
        g.strokeColor = FRAME_LINE;
        // Uses the same 7 by 7 corner arcs as ListRow's framed rows.
        g.fillRoundRect(x, y, width, height, 7, 7);
    }

    /** The colours of every framed box, and the fill that marks the selected row or box. */
    static final int FRAME_FILL = 16645629;
    static final int FRAME_LINE = 7631491;
    static final int SELECTED_FILL = 11250110;
}
