package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas: runs the frame loop, shows one screen at a time with the soft-key labels below
 * it, and opens the pause menu over the play screen.
 */
public final class MainCanvas extends Canvas implements Runnable {

    /** Per world: its level count, track, stat and name text id. */
    public static final int[] levelCounts = {3, 4, 3, 4, 3, 4, 4, 1};
    public static final int[] worldTracks = {0, 1, 4, 2, 5, 3, 6, 0};
    public static final int[] worldStats = {3, 3, 4, 4, 5, 5, 6, 6};
    public static final int[] worldNameIds = {145, 146, 147, 148, 149, 150, 151, 152};
    /** Stats of the quick-race tracks of variant 0 and of variant 1. */
    public static final int[] primaryStats = {3, 4, 5, 6};
    public static final int[] secondaryStats = {3, 4, 5};
    /** Set when the player quits a run from the pause menu, so no results are shown. */
    public static boolean quitRequested;

    private Screen current;
    private Screen previous;
    private final MenuScreen pauseMenu = new MenuScreen(this);
    private final Painter painter = new Painter();
    private long heldKeys;
    private int time;

    public MainCanvas() {
        setFullScreenMode(true);
        // The strip is the soft-key font's height plus 2 pixels.
        GameState.softKeyHeight = Painter.fontHeight(SOFT_KEY_FONT) + 2;
    }

    /**
     * Hides the current screen, remembers it for previousState, then resets and shows the next.
     */
    public synchronized void setScreen(Screen next) {
        if (current != null) {
            current.onHide();
        }
        // The pause menu relies on previous being the run it stopped, both to paint it beneath and
        // to go back to it.
        previous = current;
        current = next;
        // reset runs once next is current, so the soft keys it sets are the ones painted.
        next.reset();
    }

    public static Screen previousState(MainCanvas canvas) {
        return canvas.previous;
    }

    /** Leaves the run: the loading screen unloads the play images and hands on to the menus. */
    public void quit() {
        setScreen(new PhaseScreen(3));
    }

    public boolean isDown(long mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * Synchronised like paint and the key handlers, so a screen never changes partway through an
     * update or a frame.
     */
    synchronized void tick(int delta) {
        time += delta;
        if (current != null) {
            current.update(time, delta);
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // delta is real elapsed time, including the sleep and the painting: about 50 ms plus
            // the work.
            tick((int) (now - last));
            last = now;
            repaint();
            // Waits for the paint to finish, so each update is followed by exactly one painted
            // frame.
            serviceRepaints();
            try {
                // A fixed sleep keeps the loop to at most 20 frames a second.
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        painter.g = g;
        // Screens may narrow the clip, so it is widened again here and before the labels.
        g.setClip(0, 0, width, height);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, width, height);
        if (current == pauseMenu && previous != null) {
            // The pause menu is drawn over the run it stopped.
            previous.paint(painter);
        }
        if (current != null) {
            current.paint(painter);
        }
        g.setClip(0, 0, width, height);
        if (GameState.backLabel >= 0 || GameState.selectLabel >= 0) {
            // A light strip keeps the labels readable over dark screens such as the loading bar.
            g.setColor(BACKGROUND);
            g.fillRect(0, height - GameState.softKeyHeight, width, GameState.softKeyHeight);
        }
        painter.setFont(SOFT_KEY_FONT);
        painter.strokeColor = SOFT_KEY_COLOUR;
        if (GameState.selectLabel >= 0) {
            painter.drawString(TextTable.get(GameState.selectLabel), 2, height, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (GameState.backLabel >= 0) {
            painter.drawString(TextTable.get(GameState.backLabel), width - 2, height, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        // The key is recorded even when it opens the pause menu, so its release still clears it.
        heldKeys |= keyMask(keyCode);
        // During a run, the soft keys and back open the pause menu and never reach the play
        // screen.
        if (current != null && current == GameState.playScreen
                && (keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT || keyCode == KEY_BACK)) {
            setScreen(pauseMenu);
            return;
        }
        if (current != null) {
            current.onKey(keyCode);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        heldKeys &= ~keyMask(keyCode);
        if (current != null) {
            current.onKeyReleased(keyCode);
        }
    }

    protected void showNotify() {
        GameState.audio.resumePlayback();
    }

    protected void hideNotify() {
        // Only the screen switch holds the lock; playback is stopped outside it.
        synchronized (this) {
            if (current != null && current == GameState.playScreen) {
                setScreen(pauseMenu);
            }
        }
        GameState.audio.stopPlayback();
    }

    /**
     * Up and 2 share bit 1, down and 8 share bit 2; isDown sees no other keys.
     */
    private static long keyMask(int keyCode) {
        switch (keyCode) {
            case KEY_UP:
            case KEY_2:
                return 1L;
            case KEY_DOWN:
            case KEY_8:
                return 2L;
            default:
                return 0L;
        }
    }

    private static final int FRAME_MS = 50;
    private static final int BACKGROUND = 0xFFFFFF;
    private static final int SOFT_KEY_FONT = 4;
    private static final int SOFT_KEY_COLOUR = 0x000000;
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    private static final int KEY_BACK = -11;
    private static final int KEY_2 = 50;
    private static final int KEY_8 = 56;
}
