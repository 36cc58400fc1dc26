/*
 * Caches the icon images by index: show loads "/icons/<index>.png" only when the slot is empty,
 * and hide clears the slot so the next show loads the image again.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The 21 icon images, loaded and dropped one at a time.
 */
public final class Icons {

    private static final int COUNT = 21;

    static final Image[] images = new Image[COUNT];

    public Icons(int index) {
        show(index);
    }

    public static void show(int index) {
        if (images[index] == null) {
            try {
                // A failed load leaves the slot null, and the next show tries again.
                images[index] = Image.createImage("/icons/" + index + ".png");
            } catch (java.io.IOException e) { }
        }
    }

    public static void hide(int index) {
        images[index] = null;
    }
}
