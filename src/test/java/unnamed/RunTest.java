package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import portinglib.Framework;

public class RunTest {

    /**
     * The launch flags and quitRequested are static, and are reset so later tests do not inherit
     * them.
     */
    @After
    public void restore() throws Exception {
        Framework.launchEnabled = false;
        Framework.launchRequested = false;
        MainCanvas.quitRequested = false;
        for (String n : new String[] {"savedPageOne", "savedPageThree", "savedPageFour", "savedSlot"}) {
            java.lang.reflect.Field f = Settings.class.getDeclaredField(n);
            f.setAccessible(true);
            f.set(null, 0);
        }
    }

    private static void pick(MainCanvas c, int command) {
        Screen s = Host.screen(c);
        // MenuScreen names its panel "menu"; the other screens call theirs "currentMenu".
        String m = s instanceof MenuScreen ? "menu" : "currentMenu";
        // At most 9 downs are tried. If the command is never found, -5 still selects whatever row
        // is current.
        for (int i = 0; i < 9; i++) {
            ScrollPanel p = (ScrollPanel) Host.field(s, m);
            if (p.itemAt((Integer) Host.field(s, "selection")).command == command) {
                break;
            }
            Host.press(c, -2);
        }
        Host.press(c, -5);
    }

    private static int phase(MainCanvas c) {
        return (Integer) Host.field(Host.screen(c), "phase");
    }

    private static void until(MainCanvas c, Screen target) {
        // At most 400 frames of 50 ms, so a screen has 20 s to appear.
        for (int i = 0; i < 400 && Host.screen(c) != target; i++) {
            Host.tick(c, 50);
        }
        assertSame(target, Host.screen(c));
    }

    private static MainCanvas start(int race) {
        MainCanvas c = Host.toMainMenu();
        pick(c, 2);
        pick(c, race);
        // Every race except -9 takes a right press and a confirm before the setup, state 10.
        if (race != -9) {
            Host.press(c, -4);
            Host.press(c, -5);
        }
        assertEquals(10, Host.state());
        pick(c, -3);
        return c;
    }

    private static MainCanvas play(int race) {
        MainCanvas c = start(race);
        until(c, GameState.playScreen);
        return c;
    }

    private static void pausedPick(MainCanvas c, int row, int command) {
        Host.press(c, -6);
        assertSame(Host.field(c, "pauseMenu"), Host.screen(c));
        pick(c, row);
        pick(c, command);
    }

    /** Start loads the run and begins it with the setup's mode, stat, track and variant. */
    @Test
    public void startBeginsRun() {
        MainCanvas c = Host.toMainMenu();
        pick(c, 2);
        pick(c, -8);
        Host.press(c, -4);
        Host.press(c, -5);
        pick(c, -3);
        // Right after Start the screen is loading (phase 2), before the play screen shows.
        assertEquals(2, phase(c));
        until(c, GameState.playScreen);
        Settings s = GameState.menus;
        PlayScreen p = GameState.playScreen;
        assertEquals(s.playMode, Host.field(p, "stage"));
        assertEquals(s.statValue, Host.field(p, "round"));
        assertEquals(s.track, Host.field(p, "track"));
        assertEquals(s.variant, Host.field(p, "variant"));
        // One right press in the setup gives variant 1.
        assertEquals(1, s.variant);
    }

    /** Back while the run loads unloads again and returns to the setup. */
    @Test
    public void backCancelsLoading() {
        MainCanvas c = start(-7);
        Host.tick(c, 200);
        Host.press(c, -7);
        // Back while loading moves to phase 3, unloading, before the setup returns.
        assertEquals(3, phase(c));
        until(c, GameState.menus);
        assertEquals(10, Host.state());
    }

    /** A soft key or hiding the canvas pauses the run, and Resume returns to it. */
    @Test
    public void pauseAndResume() {
        MainCanvas c = play(-7);
        Object pause = Host.field(c, "pauseMenu");
        Host.press(c, -6);
        assertSame(pause, Host.screen(c));
        pick(c, -2);
        assertSame(GameState.playScreen, Host.screen(c));
        // Hiding the canvas pauses the run without any key.
        c.hideNotify();
        assertSame(pause, Host.screen(c));
    }

    /** Quit from the pause menu leaves the campaign run for the main menu without results. */
    @Test
    public void quitSkipsResults() {
        MainCanvas c = play(-9);
        // A pending result is set so the test shows that Quit still skips the results.
        GameState.playScreen.pending = true;
        pausedPick(c, 2, -3);
        assertTrue(MainCanvas.quitRequested);
        assertEquals(3, phase(c));
        until(c, GameState.menus);
        assertEquals(1, Host.state());
    }

    /** Exit from the pause menu, answered Yes, ends the MIDlet. */
    @Test
    public void exitEndsMidlet() {
        MainCanvas c = play(-7);
        pausedPick(c, 3, -4);
        assertTrue(Host.exited());
    }

    /** With launching enabled the quit row asks to launch, and back there quits the run. */
    @Test
    public void launchPromptQuits() {
        Framework.launchEnabled = true;
        MainCanvas c = play(-7);
        pausedPick(c, 2, 6);
        // The quit row opens the launch prompt, MenuScreen state 6.
        assertEquals(6, ((MenuScreen) Host.screen(c)).state);
        assertTrue(Framework.launchRequested);
        Host.press(c, -7);
        assertTrue(MainCanvas.quitRequested);
        assertEquals(3, phase(c));
    }

    /** A finished campaign run saves progress, shows results and a hint, then the map and setup. */
    @Test
    public void campaignResultsMapSetup() {
        MainCanvas c = play(-9);
        // 49 then -5 finish the run; the save is checked before the results screen has even
        // appeared.
        Host.press(c, 49);
        Host.press(c, -5);
        assertTrue(GameState.playScreen.pending);
        GameData.load();
        assertEquals(1, GameData.level);
        until(c, GameState.menus);
        Settings s = GameState.menus;
        assertEquals(21, Host.state());
        assertEquals(Sections.goalHints[2], Host.field(s, "hintText"));
        Host.press(c, -5);
        assertNull(Host.field(s, "hintText"));
        assertEquals(false, Host.field(s, "confirmMode"));
        Host.press(c, -5);
        assertEquals(true, Host.field(s, "confirmMode"));
        Host.press(c, -4);
        assertEquals(1, Host.field(s, "focusIndex"));
        Host.press(c, -5);
        assertEquals(10, Host.state());
    }

    /** With every goal met there is no hint; the map of the last world leads to its message. */
    @Test
    public void allGoalsNoHint() {
        MainCanvas c = Host.toMainMenu();
        // The last world with every goal met, so the results screen shows no hint.
        GameData.world = 6;
        GameData.level = 3;
        pick(c, 2);
        pick(c, -9);
        pick(c, -3);
        until(c, GameState.playScreen);
        for (int k : new int[] {49, 50, 51, -5}) {
            Host.press(c, k);
        }
        until(c, GameState.menus);
        assertEquals(21, Host.state());
        assertNull(Host.field(GameState.menus, "hintText"));
        Host.press(c, -5);
        Host.press(c, -5);
        // Two confirms move past the results and the last map to the message, state 31.
        assertEquals(31, Host.state());
    }

    /** The play menu's world map row shows the map in confirm mode; back returns to Play. */
    @Test
    public void worldMapRow() {
        MainCanvas c = Host.toMainMenu();
        pick(c, 2);
        pick(c, 22);
        assertEquals(21, Host.state());
        assertEquals(true, Host.field(GameState.menus, "confirmMode"));
        Host.press(c, -7);
        assertEquals(2, Host.state());
    }
}
