/*
 * Walks from the main menu into the race setup screen by simulated key presses, then checks
 * Host.state and the game statics that the customise, shop and upgrade screens change. Menu state
 * is read by reflection from GameState.menus, whose currentMenu and selection fields tell which
 * row is highlighted. As the tests use them, -1 and -2 move up and down, -3 and -4 left and right,
 * -5 selects and -7 goes back. Tests change statics freely, and restore sets the shared colour,
 * cheat and saved-page values back to zero after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

public class SetupTest {
    @After
    public void restore() throws Exception {
        GameState.cheatsEnabled = false;
        Settings.colorIndex = 0;
        Settings.copyPaletteRange(0, 0);
        for (String n : new String[] {"savedPageOne", "savedPageThree", "savedPageFour", "savedSlot"}) {
            set(Settings.class, n, 0);
        }
    }

    private static Object get(String name) {
        return Host.field(GameState.menus, name);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // A Class argument means a static field on that class; any other object means a field
        // declared on its own runtime class. getDeclaredField does not search superclasses, so
        // inherited fields can't be set this way.
        Class<?> t = target instanceof Class ? (Class<?>) target : target.getClass();
        java.lang.reflect.Field f = t.getDeclaredField(name);
        f.setAccessible(true);
        // Static fields are set with a null receiver.
        f.set(target instanceof Class ? null : target, value);
    }

    private static ScrollPanel menu() {
        return (ScrollPanel) get("currentMenu");
    }

    private static int sel() {
        return (Integer) get("selection");
    }

    /**
     * Moves down at most nine times until the highlighted row carries the command, then selects.
     * If no row matches within nine moves, select still fires on whatever row is highlighted, so a
     * missing command shows up later as a wrong state.
     */
    private static void pick(MainCanvas c, int command) {
        for (int i = 0; i < 9 && menu().itemAt(sel()).command != command; i++) {
            Host.press(c, -2);
        }
        Host.press(c, -5);
    }

    /**
     * Opens command 2 from the main menu and then the race choice. Campaign (-9) goes straight on;
     * the other choices land on state 20, where each right press moves one tab before select, so
     * tab 1 means one press.
     */
    private static MainCanvas setup(int race, int tab) {
        MainCanvas c = Host.toMainMenu();
        pick(c, 2);
        pick(c, race);
        if (race != -9) {
            assertEquals(20, Host.state());
            for (int i = 0; i < tab; i++) {
                Host.press(c, -4);
            }
            Host.press(c, -5);
        }
        return c;
    }

    private static int framePixel() {
        // Tinted images are cached under integer keys. The centre pixel of entry 1 is read with
        // alpha masked off, so it compares with a 24-bit palette colour.
        Image frame = (Image) Painter.tinted.get(Integer.valueOf(1));
        int[] px = new int[1];
        frame.getRGB(px, 0, 1, frame.getWidth() / 2, frame.getHeight() / 2, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    private static boolean hasUpgrades() {
        // The upgrades row is expected to be the last selectable row, so that row's command shows
        // whether it is present.
        return menu().itemAt(menu().lastSelectable).command == 19;
    }

    /** Quick race A and B and the campaign lead to the setup with their track, stat and variant. */
    @Test
    public void raceChoicesReachSetup() {
        setup(-7, 1);
        Settings s = GameState.menus;
        assertEquals(10, Host.state());
        // Quick race A with tab 1 is expected to give track 4, variant 0 and the second primary
        // stat.
        assertEquals(4, s.track);
        assertEquals(0, s.variant);
        assertEquals(MainCanvas.primaryStats[1], s.statValue);
        setup(-8, 1);
        s = GameState.menus;
        assertEquals(10, Host.state());
        assertEquals(1, s.variant);
        assertEquals(2, s.track);
        assertEquals(MainCanvas.secondaryStats[1], s.statValue);
        // Campaign reads GameData.world: world 3 selects worldTracks[3] and play mode 1.
        MainCanvas c = Host.toMainMenu();
        GameData.world = 3;
        pick(c, 2);
        pick(c, -9);
        s = GameState.menus;
        assertEquals(10, Host.state());
        assertEquals(1, s.playMode);
        assertEquals(MainCanvas.worldTracks[3], s.track);
        // Back returns to the race list, so -9 is picked again without reopening command 2; world
        // 7 then leads to state 31 instead of the setup.
        Host.press(c, -7);
        GameData.world = 7;
        pick(c, -9);
        assertEquals(31, Host.state());
    }

    /** The setup's customise and shop buttons, and the upgrades button only in an open campaign. */
    @Test
    public void setupButtons() {
        MainCanvas c = setup(-9, 0);
        assertTrue(hasUpgrades());
        pick(c, 11);
        assertEquals(11, Host.state());
        Host.press(c, -5);
        pick(c, 14);
        assertEquals(14, Host.state());
        Host.press(c, -7);
        pick(c, 19);
        assertEquals(19, Host.state());
        Host.press(c, -7);
        // Select in customise returns to the setup, which is where the changed tiers are checked:
        // with tiers 0 and 7 at zero, the upgrades row is gone.
        GameData.upgradeTiers[0] = 0;
        GameData.upgradeTiers[7] = 0;
        pick(c, 11);
        Host.press(c, -5);
        assertEquals(10, Host.state());
        assertFalse(hasUpgrades());
        // Tier 7 at one with level 3 still leaves the row out, and so does a quick race.
        GameData.upgradeTiers[7] = 1;
        GameData.level = 3;
        pick(c, 11);
        Host.press(c, -5);
        assertFalse(hasUpgrades());
        setup(-7, 0);
        assertFalse(hasUpgrades());
    }

    /** Customise: a colour change tints the frames, saves, and the pickers move and wrap. */
    @Test
    public void customiseColour() {
        MainCanvas c = setup(-7, 0);
        pick(c, 11);
        // Set directly, so one right press should give index 3, with palette colours copied from
        // paletteSets[3].
        Settings.colorIndex = 2;
        int before = GameState.palette[0];
        Host.press(c, -4);
        assertEquals(3, Settings.colorIndex);
        assertEquals(GameState.paletteSets[3][0], GameState.palette[0]);
        assertEquals(GameState.paletteSets[3][1], GameState.palette[1]);
        // Reloading shows the change was saved, since introSeen survives the round trip.
        GameData.load();
        assertTrue(GameData.introSeen);
        // The key press does not retint the frame itself; it keeps the old colour until the next
        // 50 ms tick.
        assertEquals(before, framePixel());
        Host.tick(c, 50);
        assertEquals(GameState.palette[0], framePixel());
        // Pairs of key code and the state expected after it: down to 12, up to 11, up to 13, down
        // to 11, so the pickers wrap both ways.
        int[] path = {-2, 12, -1, 11, -1, 13, -2, 11};
        for (int i = 0; i < path.length; i += 2) {
            Host.press(c, path[i]);
            assertEquals(path[i + 1], Host.state());
        }
        // Left from index 0 wraps round to 6.
        Settings.colorIndex = 0;
        Host.press(c, -3);
        assertEquals(6, Settings.colorIndex);
        assertEquals(GameState.paletteSets[6][0], GameState.palette[0]);
    }

    /** Shop: page change, buying an affordable item, owned and too dear items, and the cheat key. */
    @Test
    public void shopBuys() {
        MainCanvas c = setup(-7, 0);
        pick(c, 14);
        // Right moves to the next shop page, kept in the menu's scrollOffset.
        Host.press(c, -4);
        assertEquals(1, get("scrollOffset"));
        Host.press(c, -2);
        int money = GameData.money;
        // Select on an affordable item goes to state 17. A second select buys item 6 and returns
        // to the shop with page 1 and row 1 kept.
        Host.press(c, -5);
        assertEquals(17, Host.state());
        Host.press(c, -5);
        assertEquals(money - Sections.prices[6], GameData.money);
        assertEquals(1, GameData.owned[6]);
        assertEquals(14, Host.state());
        assertEquals(1, get("scrollOffset"));
        assertEquals(1, sel());
        // Selecting the now owned item leads to state 15; back, then up and select, reaches an
        // item that costs too much, state 18.
        Host.press(c, -5);
        assertEquals(15, Host.state());
        Host.press(c, -7);
        Host.press(c, -1);
        Host.press(c, -5);
        assertEquals(18, Host.state());
        Host.press(c, -7);
        // Key 48, the character '0', adds 1000 money only once cheatsEnabled is set.
        Host.press(c, 48);
        assertEquals(money - Sections.prices[6], GameData.money);
        GameState.cheatsEnabled = true;
        Host.press(c, 48);
        assertEquals(money - Sections.prices[6] + 1000, GameData.money);
    }

    /** Upgrades: the slot moves with right and left and select buys the next tier with points. */
    @Test
    public void upgradeBuys() {
        MainCanvas c = setup(-9, 0);
        pick(c, 19);
        // Two rights and a left leave slot 1, and select then spends the points on its next tier.
        Host.press(c, -4);
        Host.press(c, -4);
        Host.press(c, -3);
        assertEquals(1, get("slotIndex"));
        Host.press(c, -5);
        assertEquals(0, GameData.points);
        assertEquals(3, GameData.upgradeTiers[1]);
        // A reload confirms the bought tier was saved.
        GameData.load();
        assertEquals(3, GameData.upgradeTiers[1]);
    }

    /** canUpgrade/purchaseUpgrade: nothing is bought at tier 0 or with too few points. */
    @Test
    public void upgradeRefused() {
        MainCanvas c = setup(-9, 0);
        pick(c, 19);
        // At tier 0 select buys nothing: points stay at 20 and the tier stays 0.
        GameData.upgradeTiers[0] = 0;
        Host.press(c, -5);
        assertEquals(20, GameData.points);
        assertEquals(0, GameData.upgradeTiers[0]);
        Host.press(c, -4);
        // With only 14 points the tier 1 purchase is refused and tier 1 stays at 4.
        GameData.points = 14;
        Host.press(c, -5);
        assertEquals(14, GameData.points);
        assertEquals(4, GameData.upgradeTiers[1]);
    }

    /** The setup's saved button index is clamped to the buttons present. */
    @Test
    public void savedIndexClamped() {
        MainCanvas c = setup(-9, 0);
        pick(c, 19);
        // Leaving upgrades puts the selection on the upgrades row, the last selectable.
        Host.press(c, -7);
        assertEquals(menu().lastSelectable, sel());
        Host.press(c, -7);
        // A quick race setup has no upgrades row, so the same saved index is clamped to its last
        // button, command 14; up then reaches 11.
        pick(c, -7);
        Host.press(c, -5);
        assertEquals(10, Host.state());
        assertEquals(14, menu().itemAt(sel()).command);
        Host.press(c, -1);
        assertEquals(11, menu().itemAt(sel()).command);
    }

    /** loadInfoText: the campaign level line, its bonus-level format and the last world's text. */
    @Test
    public void infoTextFormats() {
        MainCanvas c = setup(-9, 0);
        // Each case holds world, level, text id and the third format argument. For {2, 1, 76, 3}
        // the expected line formats text 76 with the world name from text 147, "2" for the level
        // counted from one, and "3".
        int[][] cases = {{2, 1, 76, 3}, {1, 1, 76, 3}, {3, 3, 77, 3}};
        for (int[] k : cases) {
            GameData.world = k[0];
            GameData.level = k[1];
            pick(c, 11);
            // Going into customise and back is how each case gets infoText built again for the new
            // world and level.
            Host.press(c, -5);
            String[] args = {TextTable.get(145 + k[0]), "" + (k[1] + 1), "" + k[3]};
            assertEquals(TextTable.format(k[2], args), get("infoText"));
        }
        // World 7 expects plain text 155, with nothing formatted into it.
        GameData.world = 7;
        GameData.level = 0;
        pick(c, 11);
        Host.press(c, -5);
        assertEquals(TextTable.get(155), get("infoText"));
    }
}
