/*
 * Stand-in for the gameplay screen, which this source does not hold. It shows the run's values;
 * keys 1 to 3 mark the three goals met and fire ends the run, recording the results and, in
 * campaign play, the progress and rewards.
 */
package unnamed;

public final class PlayScreen implements Screen {

    /** 1 for each goal met in the last run. */
    public final int[] goals = new int[3];
    /** Set when a run has ended and its results are still to be shown. */
    public boolean pending;
    private int stage;
    private int round;
    private int track;
    private int variant;

    public void start(int stage, int round, int track, int variant) {
        this.stage = stage;
        this.round = round;
        this.track = track;
        this.variant = variant;
        for (int i = 0; i < goals.length; i++) {
            goals[i] = 0;
        }
        pending = false;
        MainCanvas.quitRequested = false;
    }

    public void reset() {
        GameState.setSoftKeys(-1, -1);
    }

    public void onHide() { }

    public void update(int time, int delta) { }

    public void paint(Painter g) {
        g.setFont(4);
        g.strokeColor = 0;
        String[] lines = {
            "Play (stand-in)", "stage " + stage + "  round " + round, "track " + track + "  variant " + variant,
            "goals " + goals[0] + " " + goals[1] + " " + goals[2], "1-3: meet a goal", "fire: finish", "soft key: pause"
        };
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], Device.getWidth() >> 1, 20 + i * Painter.fontHeight(4), 17);
        }
    }

    public void onKey(int keyCode) {
        if (keyCode >= KEY_1 && keyCode < KEY_1 + goals.length) {
            goals[keyCode - KEY_1] = 1;
        } else if (keyCode == KEY_FIRE || keyCode == KEY_5) {
            finish();
        }
    }

    public void onKeyReleased(int keyCode) { }

    public void onDestroy() { }

    // Campaign play moves on a level, and a world after its last level, paying for each goal met.
    private void finish() {
        pending = true;
        if (stage == CAMPAIGN) {
            for (int i = 0; i < goals.length; i++) {
                GameData.money += goals[i] * MONEY_PER_GOAL;
                GameData.points += goals[i] * POINTS_PER_GOAL;
            }
            GameData.level++;
            GameData.progress[GameData.world] = Math.max(GameData.progress[GameData.world], GameData.level);
            if (GameData.level >= MainCanvas.levelCounts[GameData.world] && GameData.world < LAST_WORLD) {
                GameData.world++;
                GameData.level = 0;
            }
            GameData.save();
        }
        GameState.canvas.quit();
    }

    private static final int CAMPAIGN = 1;
    private static final int LAST_WORLD = 7;
    private static final int MONEY_PER_GOAL = 50;
    private static final int POINTS_PER_GOAL = 5;
    private static final int KEY_1 = 49;
    private static final int KEY_5 = 53;
    private static final int KEY_FIRE = -5;
}
