/*
 * Drives an in-game menu as a small state machine whose rows live in a ScrollPanel drawn inside a
 * fixed frame. setState handles leaving the old state, then rebuildMenu builds a fresh panel for
 * the new one. Each row carries a command: either a state number (zero or more) to switch to, or a
 * negative action code that onSelect runs. onKey routes navigation and back keys by state, and
 * left/right presses feed syncToggles, which copies toggle rows into GameState.audio. The main
 * list's position survives visits to submenus through savedSelection, and nulling the panel in
 * onHide makes update, paint and onKey do nothing until reset rebuilds it.
 */
package unnamed;

import portinglib.Framework;

public final class MenuScreen implements Screen {

    /**
     * Current state, one of the S_ constants; it starts at 0 (S_MAIN), so the first reset into
     * S_MAIN saves no selection.
     */
    public int state;
    private ScrollPanel menu;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int selection;
    /**
     * Main-list row restored whenever S_MAIN is rebuilt; setState stores it when leaving S_MAIN
     * and reset sets it back to 0.
     */
    private int savedSelection;
    private final MainCanvas owner;

    /**
     * Starting frame geometry; rebuildMenu later shifts menuY and menuHeight to fit the laid-out
     * panel.
     */
    public MenuScreen(MainCanvas owner) {
        this.owner = owner;
        menuX = 0;
        menuY = 55;
        menuWidth = 176;
        menuHeight = 110;
    }

    /**
     * setState always rebuilds the panel, so this yields a fresh menu even when the state is
     * unchanged.
     */
    public void reset() {
        savedSelection = 0;
        if (Framework.launchRequested) {
            setState(S_LAUNCH);
        } else {
            setState(S_MAIN);
        }
    }

    public void onHide() {
        menu = null;
    }

    public void update(int time, int delta) {
        if (menu != null) {
            menu.update(delta);
        }
    }

    /**
     * The text row sits at the horizontal centre and at (height >> 5) * 10, about ten
     * thirty-seconds of the height; a height of 208 gives 6 * 10 = 60.
     */
    public void paint(Painter g) {
        GameState.drawFrame(g, menuX, menuY, menuWidth, menuHeight);
        if (Framework.launchRequested) {
            g.setFont(3);
            g.drawString(TextTable.get(284), (Device.getWidth() >> 1), (Device.getHeight() >> 5) * 10, 17);
        }
        if (menu != null) {
            menu.draw(g);
        }
    }

    public void onKey(int keyCode) {
        // No panel means the screen is hidden, so keys are ignored.
        if (menu == null) return;
        switch (keyCode) {
            // Back from the main list returns to the canvas's previous screen, from S_LAUNCH it
            // quits the app, and from any other state it returns to the main list.
            case keyBack:
            case keySoftRight:
                switch (state) {
                    case S_MAIN:
                        owner.setScreen(MainCanvas.previousState(owner));
                        break;
                    case S_LAUNCH:
                        MainCanvas.quitRequested = true;
                        owner.quit();
                        break;
                    default:
                        setState(S_MAIN);
                        break;
                }
                return;
            case keySoftLeft:
            case keyOk:
            case key5:
                onSelect();
                return;
            case keyRight:
            case key6:
                // Right releases and left presses the selected row; syncToggles then reads the
                // result, and rows with no toggle command match none of its cases.
                menu.itemAt(selection).release();
                syncToggles();
                return;
            case keyLeft:
            case key4:
                menu.itemAt(selection).press();
                syncToggles();
                return;
            case keyDown:
            case key8:
                // Only these four states move the selection; S_ABOUT, S_HELP and S_LAUNCH ignore
                // up and down.
                switch (state) {
                    case S_MAIN:
                    case S_TOGGLE:
                    case S_OPTIONS:
                    case S_CONFIRM:
                        selection = menu.selectNext(selection);
                        break;
                }
                return;
            case keyUp:
            case key2:
                switch (state) {
                    case S_MAIN:
                    case S_TOGGLE:
                    case S_OPTIONS:
                    case S_CONFIRM:
                        selection = menu.selectPrevious(selection);
                        break;
                }
                return;
        }
    }

    // Applies the selected toggle; switching one on plays sound 15 as a preview,
    // with effects briefly enabled so the preview can be heard.
    private void syncToggles() {
        boolean toggled = menu.itemAt(selection).isToggled();
        // The old flags are read before anything is assigned, so the preview plays only on an
        // off-to-on change.
        boolean oldFx = GameState.audio.effectsEnabled;
        boolean oldMusic = GameState.audio.musicEnabled;
        switch (menu.itemAt(selection).command) {
            case cmdFxToggle:
                GameState.audio.effectsEnabled = toggled;
                if (!oldFx && toggled) {
                    GameState.audio.playEffect(15);
                }
                break;
            case cmdMusicToggle:
                GameState.audio.setMusicEnabled(toggled);
                if (!oldMusic && toggled) {
                    // With effects off and music just switched on, effects are enabled for the
                    // playEffect call and then disabled again, since playEffect does nothing while
                    // effects are off.
                    if (!oldFx) {
                        GameState.audio.effectsEnabled = true;
                    }
                    GameState.audio.playEffect(15);
                    if (!oldFx) {
                        GameState.audio.effectsEnabled = false;
                    }
                }
                break;
        }
    }

    public void onKeyReleased(int keyCode) {
        menu.resetDrag(keyCode);
    }

    /**
     * Throws away the old panel and builds one for the current state at the present frame
     * geometry, then lays it out. Row commands follow the onSelect split: a value of zero or more
     * names the state to open, a negative one an action.
     */
    private final void rebuildMenu() {
        menu = new ScrollPanel(menuX, menuY, menuWidth, menuHeight);
        selection = 0;
        switch (state) {
            case S_MAIN:
                menu.setLabel(-1);
                menu.addItem(ListRow.create(cmdResume, 176, 8, 4, false, 360));
                if (Settings.optionsEnabled) {
                    menu.addItem(ListRow.create(S_TOGGLE, 3, 8, 4, false, 360));
                }
                if (!GameState.isLocked()) {
                    menu.addItem(ListRow.create(S_OPTIONS, 53, 8, 4, false, 360));
                }
                // While locked, this row does nothing and never opens the confirm state.
                menu.addItem(ListRow.create(GameState.isLocked() ? cmdNoAction : S_CONFIRM, 7, 8, 4, false, 360));
                // Restores the row chosen before the last submenu visit, or row 0 after reset.
                selection = savedSelection;
                menu.itemAt(selection).selected = 1;
                menu.scrollToRow(selection);
                // Only the main and toggle lists lock scrolling.
                menu.scrollLocked = true;
                break;
            case S_TOGGLE:
                menu.setLabel(3);
                ListRow musicToggle = ListRow.createToggle(cmdMusicToggle, 13, 4, 4, 360);
                musicToggle.setIcon(16);
                musicToggle.setIcon(15);
                // Each toggle row starts from the current audio flag, 1 for on and 0 for off.
                musicToggle.toggleState = GameState.audio.musicEnabled ? 1 : 0;
                menu.addItem(musicToggle);
                ListRow fxToggle = ListRow.createToggle(cmdFxToggle, 12, 4, 4, 360);
                fxToggle.setIcon(16);
                fxToggle.setIcon(15);
                fxToggle.toggleState = GameState.audio.effectsEnabled ? 1 : 0;
                menu.addItem(fxToggle);
                selection = menu.firstSelectable;
                menu.itemAt(selection).selected = 1;
                menu.scrollToRow(selection);
                menu.scrollLocked = true;
                break;
            case S_OPTIONS:
                menu.setLabel(-1);
                menu.addItem(ListRow.createText(new StringBuffer().append(TextTable.get(177)).append("\n").append(TextTable.get(178)).toString()));
                // With launching enabled, this row opens S_LAUNCH instead of quitting; setState
                // sets Framework.launchRequested when it leaves S_OPTIONS from row 1 for any state
                // but S_MAIN.
                if (Framework.launchEnabled) {
                    menu.addItem(ListRow.create(S_LAUNCH, 28, 8, 4, false, 360));
                } else {
                    menu.addItem(ListRow.create(cmdQuit, 28, 8, 4, false, 360));
                }
                menu.addItem(ListRow.create(S_MAIN, 29, 8, 4, false, 360));
                // Options and confirm lists preselect menu.lastSelectable; their rows are added
                // text first, then the action, then the S_MAIN row.
                selection = menu.lastSelectable;
                menu.itemAt(selection).selected = 1;
                break;
            case S_CONFIRM:
                menu.setLabel(-1);
                menu.addItem(ListRow.createText(new StringBuffer().append(TextTable.get(179)).append("\n").append(TextTable.get(178)).toString()));
                menu.addItem(ListRow.create(cmdTerminate, 28, 8, 4, false, 360));
                menu.addItem(ListRow.create(S_MAIN, 29, 8, 4, false, 360));
                selection = menu.lastSelectable;
                menu.itemAt(selection).selected = 1;
                break;
            case S_ABOUT:
                menu.addItem(ListRow.createLabel(TextTable.get(17), 4));
                // Fills the about text from the application's MIDlet-Version property and text
                // entry 24.
                menu.addItem(ListRow.createText(TextTable.format(23, new String[] { Device.getAppProperty("MIDlet-Version"), TextTable.get(24) })));
                break;
            case S_HELP:
                menu.addItem(ListRow.createSpacer(250, 4));
                break;
            case S_LAUNCH:
                menu.setLabel(-1);
                menu.addItem(ListRow.createTitle(285));
                // selection is still 0 here, so the title row is marked.
                menu.itemAt(selection).selected = 1;
                break;
        }
        // menuY and menuHeight change by the difference between the panel's originY and
        // innerHeight before and after layout, so the frame follows the panel's laid-out size;
        // only S_ABOUT uses relayout() instead of relayoutFixed().
        menuY -= menu.originY;
        menuHeight -= menu.innerHeight;
        if (state != S_ABOUT) {
            menu.relayoutFixed();
        } else {
            menu.relayout();
        }
        menuY += menu.originY;
        menuHeight += menu.innerHeight;
    }

    /**
     * Does its leave-state work only on a real change but always rebuilds. Example: in S_OPTIONS
     * with launching enabled, choosing row 1 calls setState(S_LAUNCH); selection is 1 and 6 is not
     * S_MAIN, so launchRequested becomes true, which makes paint show the extra text and reset
     * reopen S_LAUNCH.
     */
    private final void setState(int newState) {
        if (newState != state) {
            switch (state) {
                case S_MAIN:
                    savedSelection = selection;
                    break;
                case S_OPTIONS:
                    if (Framework.launchEnabled && selection == 1 && newState != S_MAIN) {
                        Framework.launchRequested = true;
                    }
                    break;
            }
        }
        state = newState;
        rebuildMenu();
    }

    private final void onSelect() {
        // With no selectable row, confirming exits only when a launch was both enabled and
        // requested.
        if (!menu.hasSelectable()) {
            if (Framework.launchEnabled && Framework.launchRequested) {
                exitApp();
            }
            return;
        }
        // A state number opens that state; negative codes run actions, and cmdNoAction or a toggle
        // code matches no case and does nothing.
        int cmd = menu.itemAt(selection).command;
        if (cmd >= 0) {
            setState(cmd);
        } else {
            switch (cmd) {
                case cmdTerminate:
                    Device.exit();
                    break;
                case cmdQuit:
                    MainCanvas.quitRequested = true;
                    owner.quit();
                    break;
                case cmdResume:
                    owner.setScreen(MainCanvas.previousState(owner));
                    break;
                case cmdLaunch:
                    exitApp();
                    break;
            }
        }
    }

    public void onDestroy() {
    }

    /**
     * Any failure of the platform request is swallowed so Device.exit still runs.
     */
    private static void exitApp() {
        try {
            Device.platformRequest(Framework.launchTarget);
        } catch (Throwable t) {
        }
        Device.exit();
    }

    // Lets the owning canvas switch the menu to another state.
    public static void changeState(MenuScreen screen, int newState) {
        screen.setState(newState);
    }

    /**
     * Action codes are negative so onSelect can tell them from state numbers, which are zero or
     * more.
     */
    private static final int cmdLaunch = -1;
    private static final int cmdResume = -2;
    private static final int cmdQuit = -3;
    private static final int cmdTerminate = -4;
    private static final int cmdNoAction = -5;
    private static final int cmdMusicToggle = -6;
    private static final int cmdFxToggle = -7;

    private static final int S_MAIN = 0;
    private static final int S_TOGGLE = 1;
    private static final int S_OPTIONS = 2;
    private static final int S_CONFIRM = 3;
    private static final int S_ABOUT = 4;
    private static final int S_HELP = 5;
    private static final int S_LAUNCH = 6;

    /**
     * Negative codes are the device's soft and direction keys; the digit codes are the ASCII
     * values of '2', '4', '5', '6' and '8'.
     */
    private static final int keyBack = -11;
    private static final int keySoftRight = -7;
    private static final int keySoftLeft = -6;
    private static final int keyOk = -5;
    private static final int keyRight = -4;
    private static final int keyLeft = -3;
    private static final int keyDown = -2;
    private static final int keyUp = -1;

    private static final int key5 = 53;
    private static final int key2 = 50;
    private static final int key4 = 52;
    private static final int key6 = 54;
    private static final int key8 = 56;
}
