/*
 * Runs one phase of loading or unloading, doing one small unit of work per update call and drawing
 * progress as a bar. phaseStep selects the stage within the phase, and stateIndex the position
 * inside a looping stage; when a loop finishes, its length is added to completedCount. reset
 * zeroes these counters and sets totalSteps for the phase, and paint divides the progress by it.
 * PHASE_1 and PHASE_ACTIVE screens can change phase in place and call reset again, while the last
 * stage of each phase hands control to another screen. Ranges are {first id, count} pairs walked
 * by drawRange and clearRange.
 */
package unnamed;

/**
 * Loading screen: loads or unloads resources one step per update and shows the progress as a bar.
 */
public final class PhaseScreen implements Screen {

    /**
     * Each pair is {first id, count}; {5, 4} covers ids 5 to 8.
     */
    private static final int[][] phaseOneRanges = {
        {0, 1}, {1, 4}, {5, 4}, {9, 4}, {13, 4}, {17, 4}, {21, 4}, {25, 4}, {29, 4}
    };
    private static final int[][] phaseZeroRanges = { {564, 3}, {699, 3} };
    private static final int[][] fixedRanges = { {537, 26} };
    private static final int[][] sideRanges = { {145, 2}, {147, 2}, {149, 2}, {151, 2} };
    private static final int[][] altRanges = { {293, 2}, {295, 2} };
    private static final int[][] mainRanges = {
        {33, 16}, {65, 16}, {81, 16}, {49, 16}, {97, 16}, {113, 16}, {129, 16}, {490, 38},
        {624, 5}, {630, 3}, {634, 3}, {603, 3}, {607, 4}, {572, 7}, {580, 4}, {527, 1},
        {410, 78}, {612, 5}, {618, 5}, {598, 4}, {647, 14}, {638, 8}, {568, 3}, {690, 8},
        {702, 1}, {589, 8}, {585, 3}
    };

    /**
     * One of the PHASE_ constants; update and onKey can move it on, always followed by reset.
     */
    private int phase = -1;
    private int phaseStep;
    /**
     * Progress denominator; it starts at 1 so paint never divides by zero before reset sets the
     * real total.
     */
    private int totalSteps = 1;
    private int stateIndex;
    /**
     * Finished units of looping stages only; single-tick stages count through phaseStep in the
     * early phases.
     */
    private int completedCount;

    private boolean isEarlyPhase() {
        return phase == PHASE_0 || phase == PHASE_1;
    }

    /**
     * Picks altRanges when the track's variant is 0 and sideRanges otherwise, in reset and in both
     * later phases alike.
     */
    private static boolean isDeviceReady() {
        return DeviceCheck.variantOf(GameState.menus.track) == 0;
    }

    public void reset() {
        stateIndex = 0;
        phaseStep = 0;
        completedCount = 0;
        refreshCommands();
        switch (phase) {
            case PHASE_0:
                // Five single-tick steps plus one tick per range; paint adds the range ticks
                // in completedCount to the step, so progress reaches 2 + 5 = 7 of 7 only at step 5.
                totalSteps = 5 + phaseZeroRanges.length;
                break;
            case PHASE_1:
                // PHASE_1 counts 9 range ticks and 5 colour ticks in completedCount plus
                // phaseStep; at step 3 that is 14 + 3 = 17, so 17 of 17 while locked, or 18 of 18
                // once the one fixed range has loaded.
                totalSteps = 8 + phaseOneRanges.length;
                // The fixed ranges load only while GameState is not locked, so only then do they
                // count toward the total.
                if (!GameState.isLocked()) totalSteps += fixedRanges.length;
                break;
            case PHASE_ACTIVE:
            case PHASE_DONE:
                // The later phases count only loop units: 1 fixed range, 27 main ranges, 21 icons
                // and 2 or 4 device ranges, giving 51 when isDeviceReady is true and 53 otherwise.
                totalSteps = fixedRanges.length + mainRanges.length + 21
                        + (isDeviceReady() ? altRanges.length : sideRanges.length);
                break;
        }
    }

    /**
     * Shows soft key 21 only in PHASE_ACTIVE, the one phase whose onKey reacts to back.
     */
    private void refreshCommands() {
        if (isEarlyPhase()) {
            GameState.setSoftKeys(-1, -1);
        } else {
            if (phase == PHASE_ACTIVE) {
                GameState.setSoftKeys(21, -1);
            } else {
                GameState.setSoftKeys(-1, -1);
            }
        }
    }

    public void onHide() {
        // Also called directly right before each in-place phase change.
        Settings.paused = false;
    }

    public PhaseScreen(int phase) {
        // Counters start at zero and totalSteps at 1 until reset runs.
        this.phase = phase;
    }

    public void onDestroy() { }

    public void update(int time, int delta) {
        // Soft keys are refreshed every tick, since the phase can change in place.
        refreshCommands();

        switch (phase) {
            case PHASE_0:
                switch (phaseStep) {
                    case 0:
                        Painter.setLevel(3, 356);
                        Painter.setLevel(3, 356);
                        Painter.setLevel(4, 360);
                        Painter.setLevel(4, 360);
                        phaseStep++;
                        return;
                    case 1:
                        Painter.applyLevel(3);
                        Painter.applyLevel(3);
                        Painter.applyLevel(4);
                        Painter.applyLevel(4);
                        phaseStep++;
                        return;
                    case 2:
                        // One range per tick; after the last, the range count is banked and the
                        // next step begins.
                        drawRangeDefault(phaseZeroRanges[stateIndex]);
                        stateIndex++;
                        if (stateIndex == phaseZeroRanges.length) {
                            completedCount += stateIndex;
                            stateIndex = 0;
                            phaseStep++;
                        }
                        return;
                    case 3:
                        Painter.enable(546);
                        Painter.enable(544);
                        Icons.show(19);
                        phaseStep++;
                        return;
                    case 4:
                        Painter.enable(529);
                        Painter.enable(534);
                        phaseStep++;
                        return;
                    case 5:
                        SoundPlayer.prefetch(3);
                        // Queues an effect chain in GameState.resumeScreen whose final link is a
                        // new PHASE_1 screen, then shows the menus screen.
                        GameState.resumeScreen = new EffectBuilder(new Point(186, 529), 0).repeat(3).delay(0)
                                .then(new EffectBuilder(534).delay(0).duration(2000)
                                        .then(new PhaseScreen(1)));
                        GameState.canvas.setScreen(GameState.menus);
                        return;
                }
                return;
            case PHASE_1:
                switch (phaseStep) {
                    case 0:
                        // Clears the two ids PHASE_0 enabled in its step 4.
                        Painter.clear(529);
                        Painter.clear(534);
                        phaseStep++;
                        return;
                    case 1:
                        // Unlike the other loads, these ranges are set to level 0 rather than the
                        // default -1.
                        drawRange(phaseOneRanges[stateIndex], 0);
                        stateIndex++;
                        if (stateIndex == phaseOneRanges.length) {
                            completedCount += stateIndex;
                            stateIndex = 0;
                            phaseStep++;
                        }
                        return;
                    case 2:
                        // Copies five entries of Settings.tierColors, so that array must hold at least
                        // five.
                        Painter.setValue(535, Settings.tierColors[stateIndex]);
                        stateIndex++;
                        if (stateIndex == 5) {
                            completedCount += stateIndex;
                            stateIndex = 0;
                            phaseStep++;
                        }
                        return;
                    case 3:
                        // While locked, the fixed ranges are skipped and the same screen
                        // moves straight to PHASE_ACTIVE; reset then recomputes the total.
                        if (GameState.isLocked()) {
                            onHide();
                            phase = PHASE_ACTIVE;
                            reset();
                        } else {
                            drawRangeDefault(fixedRanges[stateIndex]);
                            stateIndex++;
                            if (stateIndex == fixedRanges.length) {
                                // Once every fixed range is set, control passes to the menus
                                // screen.
                                GameState.canvas.setScreen(GameState.menus);
                            }
                        }
                        return;
                }
                return;
            case PHASE_ACTIVE:
                switch (phaseStep) {
                    case 0:
                        // Clears the fixed range set by PHASE_1 or PHASE_DONE before the main
                        // ranges are loaded.
                        clearRange(fixedRanges[stateIndex]);
                        stateIndex++;
                        if (stateIndex == fixedRanges.length) {
                            completedCount += stateIndex;
                            stateIndex = 0;
                            phaseStep++;
                        }
                        return;
                    case 1:
                        boolean ready = isDeviceReady();
                        drawRangeDefault(ready ? altRanges[stateIndex] : sideRanges[stateIndex]);
                        stateIndex++;
                        int count = ready ? altRanges.length : sideRanges.length;
                        if (stateIndex == count) {
                            completedCount += stateIndex;
                            stateIndex = 0;
                            phaseStep++;
                        }
                        return;
                    case 2:
                        // Shows icons 0 to 20, one per tick.
                        Icons.show(stateIndex);
                        stateIndex++;
                        if (stateIndex == 21) {
                            completedCount += stateIndex;
                            stateIndex = 0;
                            phaseStep++;
                        }
                        return;
                    case 3:
                        drawRangeDefault(mainRanges[stateIndex]);
                        stateIndex++;
                        if (stateIndex == mainRanges.length) {
                            // Starts the play screen with the current stage, round, track and
                            // variant, then switches to it.
                            GameState.playScreen.start(GameState.menus.playMode, GameState.menus.statValue,
                                    GameState.menus.track, GameState.menus.variant);
                            GameState.canvas.setScreen(GameState.playScreen);
                        }
                        return;
                }
                return;
            case PHASE_DONE:
                switch (phaseStep) {
                    case 0:
                        // Unloading undoes the loading stages: main ranges, then device ranges,
                        // then icons, and finally the fixed range is set again.
                        clearRange(mainRanges[stateIndex]);
                        stateIndex++;
                        if (stateIndex == mainRanges.length) {
                            completedCount += stateIndex;
                            stateIndex = 0;
                            phaseStep++;
                        }
                        return;
                    case 1:
                        boolean ready = isDeviceReady();
                        clearRange(ready ? altRanges[stateIndex] : sideRanges[stateIndex]);
                        stateIndex++;
                        int count = ready ? altRanges.length : sideRanges.length;
                        if (stateIndex == count) {
                            completedCount += stateIndex;
                            stateIndex = 0;
                            phaseStep++;
                        }
                        return;
                    case 2:
                        // Icon 19 stays shown; it is the one PHASE_0 shows in step 3.
                        if (stateIndex != 19) {
                            Icons.hide(stateIndex);
                        }
                        stateIndex++;
                        if (stateIndex == 21) {
                            completedCount += stateIndex;
                            stateIndex = 0;
                            phaseStep++;
                        }
                        return;
                    case 3:
                        drawRangeDefault(fixedRanges[stateIndex]);
                        stateIndex++;
                        if (stateIndex == fixedRanges.length) {
                            // Collects once more after the fixed range is set, then returns to the
                            // menus screen.
                            System.gc();
                            GameState.canvas.setScreen(GameState.menus);
                        }
                        return;
                }
                break;
        }
    }

    /**
     * Sets ids range[0] through range[0] + range[1] - 1 to level; a count of 0 does nothing.
     */
    private static void drawRange(int[] range, int level) {
        for (int i = 0; i < range[1]; i++) {
            Painter.setValue(range[0] + i, level);
        }
    }

    private void drawRangeDefault(int[] range) {
        drawRange(range, -1);
    }

    /**
     * Clears every id in the range, then runs the collector once per range rather than per id.
     */
    private static void clearRange(int[] range) {
        for (int i = 0; i < range[1]; i++) {
            Painter.clear(range[0] + i);
        }
        System.gc();
    }

    /**
     * Fills the screen, then draws a track across the middle half of the width with an inset fill
     * sized by progress. With width 176 and height 208: quarterWidth 44, halfHeight 104, barHeight
     * 13, barWidth 88, and 9 of 18 steps gives 9 * 84 / 18 = 42 pixels; integer division means the
     * fill is full only when progress equals totalSteps.
     */
    public void paint(Painter g) {
        g.paintMode = 1;
        g.strokeColor = 0;
        g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        int currentProgress;
        switch (phase) {
            case PHASE_0:
            case PHASE_1:
                // Early phases add phaseStep because their single-tick steps are part of
                // totalSteps; later phases count only loop units.
                currentProgress = completedCount + stateIndex + phaseStep;
                break;
            default:
                currentProgress = completedCount + stateIndex;
                break;
        }
        int width = Device.getWidth();
        int height = Device.getHeight();
        int quarterWidth = width >> 2;
        int halfHeight = height >> 1;
        int barHeight = halfHeight >> 3;
        int barWidth = width - quarterWidth - quarterWidth;
        g.strokeColor = 0x747283;
        g.paintMode = 2;
        g.fillRect(quarterWidth, halfHeight, barWidth, barHeight);
        g.paintMode = 1;
        // The fill is inset by 2 pixels on every side of the track.
        g.drawRect(quarterWidth + 2, halfHeight + 2, currentProgress * (barWidth - 2 - 2) / totalSteps, barHeight - 2 - 2);
    }

    /**
     * Back and the right soft key only stop PHASE_ACTIVE: they end the current state and turn
     * this screen into the unloading phase.
     */
    public void onKey(int keyCode) {
        switch (keyCode) {
            case keyBack:
            case keySoftRight:
                if (isEarlyPhase()) return;
                if (phase != PHASE_ACTIVE) return;
                // Marks the menus screen dirty before unloading; reset then restarts the counters
                // for PHASE_DONE from step 0.
                GameState.menus.markDirty();
                onHide();
                phase = PHASE_DONE;
                reset();
                return;
        }
    }

    public void onKeyReleased(int keyCode) { }

    /**
     * PHASE_1 must stay 1 to match new PhaseScreen(1) in PHASE_0's last step.
     */
    private static final int PHASE_ACTIVE = 2;
    private static final int PHASE_DONE = 3;
    private static final int PHASE_0 = 0;
    private static final int PHASE_1 = 1;
    private static final int keyBack = -11;
    private static final int keySoftRight = -7;
}
