/*
 * Drives the menus through Host's headless emulator: each test reaches the main menu, sends key
 * codes with press and release, and checks the Settings state, selection and private fields read
 * by reflection. Settings, GameState and GameData keep their values in static fields, so restore
 * runs after every test and again before each menu start. Progress tests save to the in-memory
 * record store and read it back with GameData.load.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

public class MenuTest {

    @After
    public void restore() throws Exception {
        // Saved page positions are static and outlive a test; zeroing them makes each screen open
        // on its first page.
        page("savedPageOne");
        page("savedPageTwo");
        SoundPlayer.stopAll();
    }

    /** Main menu selection wraps both ways; Options opens state 5. */
    @Test
    public void navigationWraps() {
        MainCanvas c = toMainMenu();
        // Four presses from row 0 come back to 0, so the menu wraps over four rows.
        keys(c, -2, -2, -2, -2);
        assertEquals(0, sel());
        keys(c, -1);
        // Going up from row 0 lands on row 3, the last row.
        assertEquals(3, sel());
        // From row 3, two presses down wrap to row 1, which opens state 5.
        keys(c, -2, -2, -6);
        assertEquals(5, Host.state());
    }

    /** Back asks to exit: No returns to the menu, Yes destroys the MIDlet. */
    @Test
    public void exitQuestion() {
        MainCanvas c = toMainMenu();
        keys(c, -7);
        assertEquals(6, Host.state());
        keys(c, -6);
        assertEquals(1, Host.state());
        keys(c, -11, -1);
        assertFalse(Host.exited());
        keys(c, -6);
        assertTrue(Host.exited());
    }

    /** The option toggles switch music and effects in GameState.audio. */
    @Test
    public void optionsReachAudio() {
        MainCanvas c = toMainMenu();
        SoundController a = GameState.audio;
        keys(c, -2, -6);
        // With music on, playingIndex is 0; switching music off sets it to -1.
        assertEquals(0, Host.field(a, "playingIndex"));
        keys(c, -4);
        assertFalse(a.musicEnabled);
        assertEquals(-1, Host.field(a, "playingIndex"));
        keys(c, -4);
        assertTrue(a.musicEnabled);
        assertEquals(0, Host.field(a, "playingIndex"));
        keys(c, -2, -4);
        assertFalse(a.effectsEnabled);
        keys(c, -4);
        assertTrue(a.effectsEnabled);
        assertEquals(-1, a.selectedIndex);
        keys(c, -1, -4, -2, -4, -4);
        assertEquals(3, a.selectedIndex);
    }

    /** Reset progress: No keeps the progress, Yes resets and saves it. */
    @Test
    public void resetProgress() {
        MainCanvas c = toMainMenu();
        GameData.money = 7;
        GameData.world = 3;
        GameData.owned[2] = 1;
        GameData.save();
        // This path ends at state 30, the reset question; the first -6 answers No and returns to
        // state 5.
        keys(c, -2, -6, -2, -2, -6);
        assertEquals(30, Host.state());
        keys(c, -6);
        assertEquals(5, Host.state());
        GameData.load();
        assertEquals(7, GameData.money);
        keys(c, -6, -1, -6);
        assertEquals(5, Host.state());
        // Money is set to 7 in memory first, so reading 300 proves the reset values came from the
        // store.
        GameData.money = 7;
        GameData.load();
        assertEquals(300, GameData.money);
        assertEquals(0, GameData.world);
        assertEquals(0, GameData.owned[2]);
    }

    /** Help tabs: right and left walk 3, 8, 24, 25 and the tab label follows. */
    @Test
    public void helpTabs() {
        MainCanvas c = toMainMenu();
        keys(c, -2, -2, -6);
        // Steps 1 to 4 press -4 and steps 5 to 8 press -3; the repeats at steps 4 and 8 show that
        // the tabs stop at each end instead of wrapping.
        int[] s = {3, 8, 24, 25, 25, 24, 8, 3, 3};
        int[] t = {0, 1, 2, 3, 3, 2, 1, 0, 0};
        for (int i = 0; i < s.length; i++) {
            if (i > 0) {
                keys(c, i < 5 ? -4 : -3);
            }
            assertEquals(s[i], Host.state());
            assertEquals(t[i], Host.field(Host.field(GameState.menus, "currentMenu"), "selectedIndex"));
        }
        keys(c, -7);
        assertEquals(1, Host.state());
    }

    /** About shows the version; its key code toggles cheats, which the menu then paints. */
    @Test
    public void aboutAndCheatCode() {
        MainCanvas c = toMainMenu();
        // Cheats and the key history are static, so the finally block puts them back.
        boolean was = GameState.cheatsEnabled;
        try {
            GameState.cheatsEnabled = false;
            int plain = red(c);
            keys(c, -1, -6);
            assertEquals(9, Host.state());
            ScrollPanel p = (ScrollPanel) Host.field(GameState.menus, "currentMenu");
            assertTrue(((String) Host.field(p.itemAt(0), "text")).contains("1.0.0"));
            // Six of these presses leave cheats off; only the seventh completes the code.
            keys(c, 51, 51, 55, 55, 57, 57);
            assertFalse(GameState.cheatsEnabled);
            keys(c, 57);
            assertTrue(GameState.cheatsEnabled);
            keys(c, -7);
            // Once cheats are on, the menu paints more pure red than before.
            assertTrue(red(c) > plain);
        } finally {
            GameState.cheatsEnabled = was;
            GameState.keyHistory = 0;
        }
    }

    /** Saved progress survives a reload, and the intro shows only until saved. */
    @Test
    public void progressReloadsAndIntroOnce() {
        MainCanvas c = Host.start();
        Settings s = new Settings();
        c.setScreen(s);
        // A first start with no saved progress opens Settings at state 33.
        assertEquals(33, Host.field(s, "currentState"));
        GameData.money -= 100;
        GameData.owned[3] = 1;
        GameData.upgradeTiers[2] = 3;
        GameData.save();
        GameData.reset();
        // introSeen is forced false before the load, so state 23 further on shows the saved flag
        // came back.
        GameData.introSeen = false;
        GameData.load();
        // The starting money of 300, less the 100 spent, reads back as 200.
        assertEquals(200, GameData.money);
        assertEquals(1, GameData.owned[3]);
        assertEquals(3, GameData.upgradeTiers[2]);
        s = new Settings();
        GameState.canvas.setScreen(s);
        assertEquals(23, Host.field(s, "currentState"));
    }

    /**
     * Calls restore before starting, so every test starts from the first page whatever ran before
     * it.
     */
    private static MainCanvas toMainMenu() {
        try {
            new MenuTest().restore();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        MainCanvas c = Host.toMainMenu();
        assertEquals(0, sel());
        return c;
    }

    private static void page(String name) throws Exception {
        Field f = Settings.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, 0);
    }

    private static int sel() {
        return (Integer) Host.field(GameState.menus, "selection");
    }

    private static void keys(MainCanvas c, int... k) {
        for (int x : k) {
            Host.press(c, x);
        }
    }

    /**
     * Paints a 176x220 frame, the emulated screen size, and counts pixels whose RGB is exactly
     * 0xFF0000, ignoring alpha.
     */
    private static int red(MainCanvas c) {
        Image i = Image.createImage(176, 220);
        c.paint(i.getGraphics());
        int[] px = new int[176 * 220];
        i.getRGB(px, 0, 176, 0, 0, 176, 220);
        int n = 0;
        for (int p : px) {
            n += (p & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
        }
        return n;
    }
}
