/*
 * Drives the game from a cold start through its loading phases and menus, then checks screens,
 * Host.state, loaded images and the Framework porting flags. PhaseScreen is the loading screen:
 * its phase number chooses what it loads and how many steps its bar counts. Time moves only
 * through tick calls, so each wait is a bounded loop of 50 ms ticks. Tests that set Framework
 * flags or GameState.locked put them back in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import portinglib.Framework;

public class StartTest {

    private static int total(int phase) {
        PhaseScreen p = new PhaseScreen(phase);
        // totalSteps is read only after reset, which sets it.
        p.reset();
        return ((Integer) Host.field(p, "totalSteps")).intValue();
    }

    private static ListRow row(int i) {
        return ((ScrollPanel) Host.field(GameState.menus, "currentMenu")).itemAt(i);
    }

    private static String name(Screen s) {
        // Adds the phase number for PhaseScreen so that phases 0 and 1 appear as distinct entries.
        return s.getClass().getSimpleName() + (s instanceof PhaseScreen ? Host.field(s, "phase") : "");
    }

    private static void keys(MainCanvas c, int... codes) {
        for (int k : codes) {
            Host.press(c, k);
        }
    }

    /** First start: loading, intro, sound prompt, splash, loading, main menu with music. */
    @Test
    public void firstStartReachesMainMenu() {
        MainCanvas c = Host.start();
        List<String> seen = new ArrayList<String>();
        seen.add(name(Host.screen(c)));
        // One second of time brings state 33; select then leads to state 23, and a second select
        // starts the rest of the sequence.
        Host.tick(c, 1000);
        assertEquals(33, Host.state());
        Host.press(c, -5);
        assertEquals(23, Host.state());
        Host.press(c, -5);
        Screen last = null;
        // Runs 160 ticks of 50 ms, eight seconds, and records each screen change once. The tick is
        // in the loop's update part, so the screen is also checked before the first tick.
        for (int t = 0; t < 160; t++, c.tick(50)) {
            if (Host.screen(c) != last) {
                last = Host.screen(c);
                seen.add(name(last));
            }
        }
        // Changes are found by identity, so the two EffectBuilder entries are two separate screen
        // objects shown in a row.
        assertArrayEquals(new String[] {"PhaseScreen0", "EffectBuilder", "EffectBuilder", "PhaseScreen1", "Settings"},
                seen.toArray());
        assertEquals(1, Host.state());
        assertEquals(7, GameState.backLabel);
        assertEquals(19, GameState.selectLabel);
        assertTrue(GameState.audio.musicEnabled);
        // arrowWidth is a static on ScrollPanel, expected to be 7 once the main menu is up.
        assertEquals(7, Host.field(ScrollPanel.class, "arrowWidth"));

        // Saving and reloading keeps introSeen, and a fresh Settings screen then opens on state
        // 23.
        GameData.save();
        GameData.load();
        assertTrue(GameData.introSeen);
        GameState.menus = new Settings();
        c.setScreen(GameState.menus);
        assertEquals(23, Host.state());
    }

    /** The loading bar's total per phase, lock and track variant. */
    @Test
    public void loadingTotals() {
        Host.start();
        // Phase 0 counts 7 steps and phase 1 counts 18; locking takes one step off phase 1.
        assertEquals(7, total(0));
        assertEquals(18, total(1));
        try {
            GameState.locked = true;
            assertEquals(17, total(1));
        } finally {
            GameState.locked = false;
        }
        // Phase 2 depends on the chosen track: track 0 gives 51 steps and track 2 gives 53.
        GameState.menus.track = 0;
        assertEquals(51, total(2));
        GameState.menus.track = 2;
        assertEquals(53, total(2));
    }

    /** A run's images load before play and are dropped when it ends, the menus' come back. */
    @Test
    public void runImagesLoadAndUnload() {
        MainCanvas c = Host.toMainMenu();
        c.setScreen(new PhaseScreen(2));
        // Waits at most 100 ticks, five seconds, for loading to hand over to the play screen.
        for (int t = 0; t < 100 && Host.screen(c) != GameState.playScreen; t++) {
            c.tick(50);
        }
        assertSame(GameState.playScreen, Host.screen(c));
        // Run image ids 33 and 410 are loaded and menu image 547 is not; all 21 icons are present.
        assertNotNull(Painter.images.get(33));
        assertNotNull(Painter.images.get(410));
        assertNull(Painter.images.get(547));
        for (int i = 0; i < 21; i++) {
            assertNotNull(Icons.images[i]);
        }
        // After quit the run images are gone, 547 is back, and of the icons only index 19 stays.
        c.quit();
        for (int t = 0; t < 100 && Host.screen(c) != GameState.menus; t++) {
            c.tick(50);
        }
        assertEquals(1, Host.state());
        assertNull(Painter.images.get(33));
        assertNull(Painter.images.get(410));
        assertNotNull(Painter.images.get(547));
        for (int i = 0; i < 21; i++) {
            assertEquals(i == 19, Icons.images[i] != null);
        }
    }

    /** Porting flags d and c change the main menu; the promo and exit rows work. */
    @Test
    public void mainMenuPortingRows() {
        try {
            // Flag d with a non-empty b_4 puts rows with commands -12 and 26 at the top of the
            // main menu.
            Framework.d = true;
            Framework.b_4 = "X";
            MainCanvas c = Host.toMainMenu();
            assertEquals(-12, row(0).command);
            assertEquals(26, row(1).command);
            keys(c, -2, -5);
            assertEquals(26, Host.state());
            // Painting the screen that state 26 shows must not throw.
            c.paint(Image.createImage(176, 220).getGraphics());
            // With flag c set, two backs and a select return to the main menu, whose third row is
            // then the exit command -1.
            Framework.c = true;
            keys(c, -7, -7, -5);
            assertEquals(1, Host.state());
            assertEquals(-1, row(2).command);
            assertFalse(Host.exited());
            // Up and select take the exit row, after which the host reports an exit.
            keys(c, -1, -5);
            assertTrue(Host.exited());
        } finally {
            // These flags and the string are statics that every later test sees, so they are reset
            // even on failure.
            Framework.d = false;
            Framework.c = false;
            Framework.b_4 = "";
        }
    }

    /** Flag e keeps the track-pick tab on right; flag i enables the main-menu cheat code. */
    @Test
    public void trackPickAndCheatFlags() {
        try {
            MainCanvas c = Host.toMainMenu();
            // Key codes 49 and 51 are the characters '1' and '3'; the sequence 1 3 3 1 3 turns
            // cheats on only once flag i is set.
            keys(c, 49, 51, 51, 49, 51);
            assertFalse(GameState.cheatsEnabled);
            Framework.i = true;
            keys(c, 49, 51, 51, 49, 51);
            assertTrue(GameState.cheatsEnabled);
            // Two selects reach state 20, where right moves the selection unless flag e is set.
            keys(c, -5, -5);
            assertEquals(20, Host.state());
            Framework.e = true;
            Host.press(c, -4);
            assertEquals(0, Host.field(GameState.menus, "selection"));
            Framework.e = false;
            Host.press(c, -4);
            assertEquals(1, Host.field(GameState.menus, "selection"));
        } finally {
            Framework.e = false;
            Framework.i = false;
            // Cheats are cleared as well, since the code entered earlier turned them on.
            GameState.cheatsEnabled = false;
        }
    }
}
