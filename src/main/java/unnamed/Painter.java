package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the Graphics of the current paint with the game's drawing state, and keeps the loaded
 * images and fonts by id.
 */
public final class Painter {

    /**
     * Font ids run 0 to 4. setFont, setLevel and applyLevel index the arrays directly, so an id of
     * 5 or more throws there; only fontFor accepts it.
     */
    private static final int FONT_COUNT = 5;

    /** 1 fills with strokeColor, 2 with fillColor, 3 fills with fillColor inside a strokeColor outline. */
    public int paintMode = 1;
    public int strokeColor;
    public int fillColor;
    /** Palette index the next images are tinted with; -1 draws them as loaded. */
    public int tint = -1;
    Graphics g;
    /**
     * PLAIN is a compile-time constant, so using it above its declaration is fine. The static
     * fonts array is already built when an instance exists.
     */
    private Font font = fontFor(PLAIN);

    /** Loaded images by id, and tinted copies by (level << 16 | id). */
    static final Hashtable images = new Hashtable();
    static final Hashtable tinted = new Hashtable();
    private static final Font[] fonts = new Font[FONT_COUNT];
    private static final int[] fontColors = new int[FONT_COUNT];

    public void setFont(int id) {
        font = fontFor(id);
        // strokeColor changes only once applyLevel has built this font; before that the current
        // colour stays.
        if (fonts[id] != null) {
            strokeColor = fontColors[id];
        }
    }

    public void fillRect(int x, int y, int width, int height) {
        g.setColor(paintMode == 1 ? strokeColor : fillColor);
        g.fillRect(x, y, width, height);
        if (paintMode == 3) {
            g.setColor(strokeColor);
            // MIDP drawRect covers width + 1 pixels. For a width of 10 the fill spans x..x+9, and
            // drawRect(x, y, 9, ...) puts the outline on those same pixels.
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.setColor(paintMode == 1 ? strokeColor : fillColor);
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        if (paintMode == 3) {
            g.setColor(strokeColor);
            g.drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
        }
    }

    public void drawRect(int x, int y, int width, int height) {
        g.setColor(strokeColor);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * MIDP text takes no VCENTER anchor, so such text moves up by half the font height instead.
     */
    public void drawString(String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // With a font height of 13, y moves up 6, and the text is then drawn from the top.
            y -= font.getHeight() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        g.setFont(font);
        g.setColor(strokeColor);
        g.drawString(text, x, y, complete(anchor));
    }

    public void drawImage(int id, int x, int y, int anchor) {
        // With a tint set, only a tinted copy is drawn. If the base image is not loaded this draws
        // nothing and does not load it.
        Image image = tint >= 0 ? tintedImage(id, tint) : (Image) images.get(new Integer(id));
        if (image != null) {
            g.drawImage(image, x, y, complete(anchor));
        }
    }

    public int getClipX() {
        return g.getClipX();
    }

    public int getClipY() {
        return g.getClipY();
    }

    public int getClipWidth() {
        return g.getClipWidth();
    }

    public int getClipHeight() {
        return g.getClipHeight();
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static int fontHeight(int id) {
        return fontFor(id).getHeight();
    }

    public static int stringWidth(int id, String text) {
        return fontFor(id).stringWidth(text);
    }

    /** The colour this font's text takes once applyLevel has built the font. */
    public static void setLevel(int id, int colour) {
        fontColors[id] = colour;
    }

    public static void applyLevel(int id) {
        fonts[id] = fontFor(id);
    }

    /**
     * Loads image id and, for a level of 0 or more, its copy tinted with palette[level].
     */
    public static void setValue(int id, int level) {
        Integer key = new Integer(id);
        if (images.get(key) == null) {
            try {
                // On an IOException nothing is stored and no tinted copy is made, so later draws
                // of this id draw nothing.
                images.put(key, Image.createImage("/img/" + id + ".png"));
            } catch (java.io.IOException e) {
                return;
            }
        }
        if (level >= 0) {
            // The key packs the level above the id: level 2, id 7 gives 0x20007. Ids must fit in
            // 16 bits or keys collide.
            tinted.put(new Integer(level << 16 | id), tintCopy((Image) images.get(key), GameState.palette[level]));
        }
    }

    public static void enable(int id) {
        setValue(id, -1);
    }

    public static void clear(int id) {
        images.remove(new Integer(id));
        // Keys are gathered first, since removing while enumerating may skip some.
        Vector copies = new Vector();
        // The ids are in the low 16 bits of each key.
        Enumeration keys = tinted.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            if ((key.intValue() & 0xFFFF) == id) {
                copies.addElement(key);
            }
        }
        for (int i = 0; i < copies.size(); i++) {
            tinted.remove(copies.elementAt(i));
        }
    }

    /**
     * Size of a loaded image; -1 while it is not loaded, so a size cached on first use (as
     * ScrollPanel does for its arrows) is taken again once the image is there.
     */
    public static int imageWidth(int id) {
        Image image = (Image) images.get(new Integer(id));
        return image == null ? -1 : image.getWidth();
    }

    public static int imageHeight(int id) {
        Image image = (Image) images.get(new Integer(id));
        return image == null ? -1 : image.getHeight();
    }

    /**
     * Remakes the copies tinted with this level after its palette entry changed.
     */
    public static void reloadImages(int level) {
        // This only replaces values under keys that already exist, so the key set does not change
        // while it is enumerated.
        Enumeration keys = tinted.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            if ((key.intValue() >>> 16) == level) {
                // Tinted copies are always rebuilt from the untinted image, so tints never stack.
                tinted.put(key, tintCopy((Image) images.get(new Integer(key.intValue() & 0xFFFF)), GameState.palette[level]));
            }
        }
    }

    public static void invalidate(int x, int y) {
        // Repaints from (x, y) to the bottom-right corner of the screen.
        GameState.canvas.repaint(x, y, Device.getWidth() - x, Device.getHeight() - y);
    }

    private static Image tintedImage(int id, int level) {
        Image copy = (Image) tinted.get(new Integer(level << 16 | id));
        // Builds a copy only for an image already loaded; setValue would otherwise try to load the
        // file during a paint.
        if (copy == null && images.get(new Integer(id)) != null) {
            setValue(id, level);
            copy = (Image) tinted.get(new Integer(level << 16 | id));
        }
        return copy;
    }

    // Multiplies each pixel by the colour and keeps its alpha, so white takes the colour exactly.
    private static Image tintCopy(Image source, int colour) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Each channel is scaled by colour/255. A channel of 128 with a colour channel of 0x80
            // gives 128 * 128 / 255 = 64. The most it can reach is 255, so each result fits in 8
            // bits.
            int r = ((p >> 16) & 0xFF) * ((colour >> 16) & 0xFF) / 0xFF;
            int gr = ((p >> 8) & 0xFF) * ((colour >> 8) & 0xFF) / 0xFF;
            int b = (p & 0xFF) * (colour & 0xFF) / 0xFF;
            pixels[i] = (p & 0xFF000000) | (r << 16) | (gr << 8) | b;
        }
        // true keeps the alpha copied from the source pixels.
        return Image.createRGBImage(pixels, width, height, true);
    }

    // MIDP wants one horizontal and one vertical anchor; the code often gives only one of them.
    private static int complete(int anchor) {
        // VCENTER counts as vertical here because images accept it; drawString has already swapped
        // it for TOP.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE | Graphics.VCENTER)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        return anchor;
    }

    private static Font fontFor(int id) {
        // Ids outside the arrays, or fonts not yet built, get the small system font, bold only for
        // BOLD.
        if (id < FONT_COUNT && fonts[id] != null) {
            return fonts[id];
        }
        return Font.getFont(Font.FACE_SYSTEM, id == BOLD ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** The two font ids the screens pass. */
    static final int BOLD = 3;
    static final int PLAIN = 4;
}
