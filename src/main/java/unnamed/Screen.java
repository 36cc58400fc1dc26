package unnamed;

/**
 * One screen shown by MainCanvas: reset when shown, onHide when left, update and paint once per
 * frame while current.
 */
public interface Screen {

    void reset();

    void onHide();

    void update(int time, int delta);

    /**
     * Screens draw through the Painter, not the raw Graphics.
     */
    void paint(Painter g);

    void onKey(int keyCode);

    void onKeyReleased(int keyCode);

    void onDestroy();
}
