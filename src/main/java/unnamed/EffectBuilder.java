package unnamed;

/**
 * The splash: an image that slides across or stands still for a while, then hands on to the next
 * screen.
 */
public final class EffectBuilder implements Screen {

    private final int imageId;
    private final boolean slides;
    private int fromX;
    private int toX;
    /**
     * By default there is one pass of SLIDE_MS with no delay.
     */
    private int repeats = 1;
    private int delay;
    private int duration = SLIDE_MS;
    private Screen next;
    private int elapsed;

    /** Slides image p.y from x p.x to x. */
    public EffectBuilder(Point p, int x) {
        imageId = p.y;
        fromX = p.x;
        toX = x;
        slides = true;
    }

    /** Shows image id in the middle of the screen. */
    public EffectBuilder(int id) {
        imageId = id;
        slides = false;
    }

    public EffectBuilder repeat(int times) {
        repeats = times;
        return this;
    }

    public EffectBuilder delay(int ms) {
        delay = ms;
        return this;
    }

    public EffectBuilder duration(int ms) {
        duration = ms;
        return this;
    }

    public EffectBuilder then(Screen screen) {
        next = screen;
        return this;
    }

    public void reset() {
        elapsed = 0;
        GameState.setSoftKeys(-1, -1);
    }

    public void onHide() { }

    public void update(int time, int delta) {
        elapsed += delta;
        // Without then() the splash never leaves. With delay 500, duration 1000 and 2 repeats, it
        // hands on at 2500 ms.
        if (next != null && elapsed >= delay + duration * repeats) {
            GameState.canvas.setScreen(next);
        }
    }

    public void paint(Painter g) {
        g.tint = -1;
        int y = Device.getHeight() >> 1;
        if (!slides) {
            g.drawImage(imageId, Device.getWidth() >> 1, y, 3);
            return;
        }
        // Holds the image at fromX during the delay and at toX after the last repeat.
        int t = Math.min(Math.max(elapsed - delay, 0), duration * repeats);
        // Each repeat starts again from fromX; the last one ends on toX.
        int step = t == duration * repeats ? duration : t % duration;
        // Multiplying before dividing keeps sub-pixel steps. Duration must be above zero, since it
        // divides here and in the modulo.
        g.drawImage(imageId, fromX + (toX - fromX) * step / duration, y, 6);
    }

    public void onKey(int keyCode) { }

    public void onKeyReleased(int keyCode) { }

    public void onDestroy() { }

    private static final int SLIDE_MS = 1000;
}
