/*
 * Holds the running MIDlet and its canvas in static fields, so any class can read the screen size,
 * read an application property, exit or make a platform request without holding either object.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * The running MIDlet and its canvas, reached statically by the screens.
 */
public final class Device {

    private static MIDlet midlet;
    private static Canvas canvas;

    /**
     * Must run before any other method here, since each one reads midlet or canvas and both stay
     * null until this call.
     */
    public static void init(MIDlet owner, Canvas screen) {
        midlet = owner;
        canvas = screen;
    }

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    public static String getAppProperty(String key) {
        return midlet.getAppProperty(key);
    }

    public static void exit() {
        midlet.notifyDestroyed();
    }

    public static void platformRequest(String url) throws ConnectionNotFoundException {
        midlet.platformRequest(url);
    }
}
