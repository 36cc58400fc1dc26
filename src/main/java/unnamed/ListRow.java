/*
 * Builds and draws one row of a scrolling list. The factory methods pick a kind (button, toggle,
 * text, level preview or spacer) and its style. layout(width) then sets the height and wraps the
 * text, and draw paints the row at a position using that width. layout must run before draw,
 * because draw reads the width, height and wrapped lines that layout sets. The owning panel sets
 * selected, frameWidth and toggleState from outside, and reads command to decide what to do.
 */
package unnamed;

import java.util.Vector;

/**
 * One row of a ScrollPanel: a button, a toggle, a price row, wrapped text, an image, a level
 * preview or an empty spacer.
 */
public final class ListRow {

    /** A target state (0 or more) or an action (negative) of the screen that owns the row. */
    public int command = -1;
    /**
     * Any nonzero value paints the row highlighted: framed rows use the selected fill, unframed
     * rows a full-width rectangle.
     */
    public int selected;
    /**
     * Index into options; draw reads options.elementAt(toggleState), so a toggle needs at least
     * one option before it is drawn.
     */
    public int toggleState;
    public int height;
    /**
     * Set by button as the text width plus 8 pixels; a framed box takes the larger of this and
     * frameWidth.
     */
    public int minWidth;
    /** Width the panel gives every framed row, so framed buttons line up. */
    public int frameWidth;

    private final int kind;
    private String text;
    private String value;
    private int align = ALIGN_CENTER;
    private int font = Painter.PLAIN;
    private int colour = TEXT_COLOUR;
    private boolean framed;
    private boolean page;
    private int imageId = -1;
    private int world;
    private int level;
    private final Vector options = new Vector();
    /**
     * Empty until layout wraps the text.
     */
    private String[] lines = new String[0];
    /**
     * The width last given to layout, which draw uses for margins and centring.
     */
    private int width;

    private ListRow(int kind) {
        this.kind = kind;
    }

    public static ListRow create(int command, int textId, int align, int font, boolean framed, int colour) {
        return button(BUTTON, command, textId, align, font, framed, colour);
    }

    /**
     * Toggles are never framed, so they draw as a label with the current option on the right.
     */
    public static ListRow createToggle(int command, int textId, int align, int font, int colour) {
        return button(TOGGLE, command, textId, align, font, false, colour);
    }

    public static ListRow createText(String text) {
        return textRow(text, Painter.PLAIN, ALIGN_LEFT, TEXT_COLOUR);
    }

    public static ListRow createLabel(String text, int font) {
        return textRow(text, font, ALIGN_CENTER, TEXT_COLOUR);
    }

    /** A message wrapped to the panel's width. */
    public static ListRow createSpacer(int textId, int font) {
        // This is a centred TEXT row, not a SPACE row; its height comes from wrapping the
        // text-table entry in layout.
        return textRow(TextTable.get(textId), font, ALIGN_CENTER, TEXT_COLOUR);
    }

    public static ListRow createTitle(int textId) {
        return textRow(TextTable.get(textId), Painter.BOLD, ALIGN_CENTER, TEXT_COLOUR);
    }

    public static ListRow textPage(int textId) {
        ListRow row = textRow(TextTable.get(textId), Painter.PLAIN, ALIGN_LEFT, TEXT_COLOUR);
        row.page = true;
        return row;
    }

    public static ListRow title(String text, int font, int colour) {
        return textRow(text, font, ALIGN_CENTER, colour);
    }

    public static ListRow imagePage(int imageId) {
        // With null text there are no lines, so layout makes the height the image plus padding.
        return imageText(null, Painter.PLAIN, -1, imageId);
    }

    /** The image centred above the wrapped text. */
    public static ListRow imageText(String text, int font, int command, int imageId) {
        ListRow row = textRow(text, font, ALIGN_LEFT, TEXT_COLOUR);
        row.command = command;
        row.imageId = imageId;
        // page makes isSelected true for this row.
        row.page = true;
        return row;
    }

    public static ListRow levelPreview(int world, int level) {
        ListRow row = new ListRow(PREVIEW);
        row.world = world;
        row.level = level;
        return row;
    }

    /** An empty row of this height; a negative one pulls the rows after it up. */
    public static ListRow spacer(int height) {
        // layout has no case for SPACE, so this height stays as given, and draw paints nothing.
        ListRow row = new ListRow(SPACE);
        row.height = height;
        return row;
    }

    public static ListRow priceRow(int textId, String price, int font, int colour) {
        // A left-aligned, unframed button with no command; draw puts value at the right edge.
        ListRow row = button(BUTTON, -1, textId, ALIGN_LEFT, font, false, colour);
        row.value = price;
        return row;
    }

    /** Adds an option, named by its text id, to a toggle. */
    public void setIcon(int textId) {
        // Options keep the order of the calls, and toggleState indexes them from 0.
        options.addElement(TextTable.get(textId));
    }

    public boolean isSelectable() {
        return kind == BUTTON || kind == TOGGLE;
    }

    /**
     * A page (the whole content of a tab) counts as selected, so a panel scrolls it instead of
     * growing to fit it; menus of buttons grow.
     */
    public boolean isSelected() {
        return page;
    }

    public boolean isFramed() {
        return framed;
    }

    /**
     * True for every option but the first.
     */
    public boolean isToggled() {
        return toggleState != 0;
    }

    /** The next option of a toggle, wrapping round; other rows have none. */
    public void release() {
        if (options.size() > 0) {
            // Steps forward and wraps: with 3 options, state 2 becomes (2 + 1) % 3 = 0.
            toggleState = (toggleState + 1) % options.size();
        }
    }

    public void press() {
        if (options.size() > 0) {
            // Adding size - 1 steps back without a negative remainder: with 3 options, state 0
            // becomes (0 + 2) % 3 = 2.
            toggleState = (toggleState + options.size() - 1) % options.size();
        }
    }

    public void layout(int width) {
        this.width = width;
        int lineHeight = Painter.fontHeight(font);
        switch (kind) {
            case BUTTON:
            case TOGGLE:
                // PAD is 2, so with a 12-pixel font this gives 16, or 18 for a framed row.
                height = lineHeight + (PAD << 1) + (framed ? PAD : 0);
                break;
            case TEXT:
                // Wraps to the width minus 8 pixels, which leaves the 4-pixel left indent that
                // draw uses.
                lines = text == null ? new String[0] : wrap(text, width - (PAD << 2));
                // The image sits above the lines, so its height is added when imageId is set.
                height = lines.length * lineHeight + (imageId >= 0 ? Painter.imageHeight(imageId) : 0) + (PAD << 1);
                break;
            case PREVIEW:
                // One row of 10-pixel boxes plus 2 pixels above and below: 14.
                height = BOX + (PAD << 1);
                break;
        }
    }

    public void fitWidth(int width) {
        layout(width);
    }

    public void update(int delta) {
        // Rows hold no animation of their own; the panel moves and reveals them.
    }

    public void draw(Painter g, int x, int y) {
        // The ALIGN constants equal Graphics HCENTER, LEFT and RIGHT, and 2 is VCENTER, so text
        // drawn at middle is centred vertically in the row.
        int middle = y + (height >> 1);
        switch (kind) {
            case BUTTON:
            case TOGGLE:
                int left = x + (PAD << 1);
                // Unframed rows keep a 4-pixel margin on each side.
                int boxWidth = width - (PAD << 2);
                if (framed) {
                    // The shared frameWidth lines the boxes up, but a longer label still gets its
                    // own minWidth.
                    boxWidth = Math.max(frameWidth, minWidth);
                    left = align == ALIGN_LEFT ? x + (PAD << 1)
                            : align == ALIGN_RIGHT ? x + width - boxWidth - (PAD << 1) : x + ((width - boxWidth) >> 1);
                    g.paintMode = 3;
                    g.fillColor = selected != 0 ? GameState.SELECTED_FILL : GameState.FRAME_FILL;
                    g.strokeColor = GameState.FRAME_LINE;
                    // Inset one pixel at top and bottom so neighbouring boxes do not touch.
                    g.fillRoundRect(left, y + 1, boxWidth, height - 2, 7, 7);
                } else if (selected != 0) {
                    g.paintMode = 1;
                    g.strokeColor = GameState.SELECTED_FILL;
                    g.fillRect(x, y, width, height);
                }
                g.setFont(font);
                g.strokeColor = colour;
                if (framed) {
                    g.drawString(text, left + (boxWidth >> 1), middle, 3);
                } else if (kind == TOGGLE || value != null) {
                    g.drawString(text, left, middle, 6);
                    // A toggle shows its current option and a price row its value, right-aligned
                    // at the box's right edge.
                    g.drawString(kind == TOGGLE ? (String) options.elementAt(toggleState) : value,
                            left + boxWidth, middle, 10);
                } else {
                    // Plain buttons place the text by align: at the right edge, at the left edge,
                    // or at the box's centre.
                    g.drawString(text, align == ALIGN_RIGHT ? left + boxWidth : align == ALIGN_LEFT ? left : left + (boxWidth >> 1),
                            middle, align | 2);
                }
                break;
            case TEXT:
                int textY = y + PAD;
                if (imageId >= 0) {
                    g.tint = -1;
                    g.drawImage(imageId, x + (width >> 1), textY, 17);
                    textY += Painter.imageHeight(imageId);
                }
                g.setFont(font);
                g.strokeColor = colour;
                // Left-aligned text starts 4 pixels in; any other alignment anchors at the row's
                // centre.
                int textX = align == ALIGN_LEFT ? x + (PAD << 1) : x + (width >> 1);
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], textX, textY, align | 16);
                    textY += Painter.fontHeight(font);
                }
                break;
            case PREVIEW:
                // One box a level of the world: done levels filled, the next one highlighted.
                int count = MainCanvas.levelCounts[world];
                // The boxes span count * 12 - 2 pixels and are centred: width 100 with 4 levels
                // gives boxX = x + (100 - 46) / 2 = x + 27.
                int boxX = x + ((width - count * (BOX + PAD) + PAD) >> 1);
                for (int i = 0; i < count; i++) {
                    // Levels before level are filled, and the box at level itself gets the
                    // selected fill.
                    g.paintMode = i < level ? 1 : 3;
                    g.strokeColor = GameState.FRAME_LINE;
                    g.fillColor = i == level ? GameState.SELECTED_FILL : GameState.FRAME_FILL;
                    g.fillRect(boxX + i * (BOX + PAD), y + PAD, BOX, BOX);
                }
                break;
        }
    }

    private static ListRow button(int kind, int command, int textId, int align, int font, boolean framed, int colour) {
        ListRow row = new ListRow(kind);
        row.command = command;
        row.text = TextTable.get(textId);
        row.align = align;
        row.font = font;
        row.framed = framed;
        row.colour = colour;
        // Measured once, when the row is built; text set later would not change it.
        row.minWidth = Painter.stringWidth(font, row.text) + (PAD << 2);
        return row;
    }

    private static ListRow textRow(String text, int font, int align, int colour) {
        ListRow row = new ListRow(TEXT);
        row.text = text;
        row.font = font;
        row.align = align;
        row.colour = colour;
        return row;
    }

    /**
     * Breaks the text at its line breaks and between words so no line is wider than maxWidth.
     */
    private String[] wrap(String source, int maxWidth) {
        Vector out = new Vector();
        int start = 0;
        // Using <= gives a trailing line break its own empty last line, and gives empty text one
        // empty line.
        while (start <= source.length()) {
            int end = source.indexOf('\n', start);
            if (end < 0) {
                end = source.length();
            }
            String paragraph = source.substring(start, end);
            StringBuffer line = new StringBuffer();
            int from = 0;
            while (from < paragraph.length()) {
                int space = paragraph.indexOf(' ', from);
                String word = paragraph.substring(from, space < 0 ? paragraph.length() : space);
                from = space < 0 ? paragraph.length() : space + 1;
                String candidate = line.length() == 0 ? word : line.toString() + " " + word;
                // A word always goes onto an empty line, so a single word wider than maxWidth
                // stays whole and overflows instead of being split.
                if (line.length() > 0 && Painter.stringWidth(font, candidate) > maxWidth) {
                    out.addElement(line.toString());
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(candidate);
                }
            }
            // The paragraph's last line is always added, even when empty, so blank lines in the
            // text are kept.
            out.addElement(line.toString());
            start = end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /**
     * The row kinds; isSelectable is true only for BUTTON and TOGGLE.
     */
    private static final int BUTTON = 0;
    private static final int TOGGLE = 1;
    private static final int TEXT = 2;
    private static final int PREVIEW = 3;
    private static final int SPACE = 4;
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_LEFT = 4;
    private static final int ALIGN_RIGHT = 8;
    /**
     * Pixel sizes: PAD is the unit of every margin, and BOX is the side of a preview box.
     */
    private static final int PAD = 2;
    private static final int BOX = 10;
    private static final int TEXT_COLOUR = 360;
}
