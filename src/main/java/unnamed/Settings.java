/*
 * Runs a menu system as a state machine keyed by an integer state. Each state gets a ScrollPanel
 * layout in rebuildMenu, soft-key labels in updateSoftKeys, drawing in paint and key handling in
 * onKey. changeState is the one path between states. It first adjusts selection using the state
 * being left, then records previousState, switches currentState and rebuilds the panel. Static
 * fields such as the saved selections, colour indices and screenDirty hold their values across
 * instances. A palette change sets screenDirty, and the next update reloads images. reset must
 * build the panel and backdrop before update, paint or onKey do anything, and onHide drops both
 * again.
 */
package unnamed;

import portinglib.Framework;

/**
 * Screen implementation whose update, paint and onKey all return at once while currentMenu is
 * null, so they do nothing between onHide and the next reset.
 */
public final class Settings implements Screen {
    /**
     * When false, state 5 leaves out both audio toggle rows, and left/right in state 5 do nothing.
     */
    public static boolean optionsEnabled = true;
    public static boolean paused;

    /**
     * Layout metrics taken from font heights in the constructor. They are static, so the most
     * recently built instance sets them for all.
     */
    private static int layoutGap;
    private static int buttonHeight;
    private static int headerOffset;
    private static int footerOffset;

    /**
     * Track ids picked by selection in state 20 when variant is 0. The four entries line up with
     * primaryTrackImages, primaryTrackNames and MainCanvas.primaryStats.
     */
    private static final int[] primaryTracks = {0, 4, 6, 5};
    /**
     * Track ids for variant 1, with three entries that line up with secondaryTrackImages,
     * secondaryTrackNames and MainCanvas.secondaryStats.
     */
    private static final int[] secondaryTracks = {3, 2, 1};
    private static final int[] secondaryTrackImages = {537, 538, 539};
    private static final int[] primaryTrackImages = {540, 543, 542, 541};
    /**
     * Text ids for the tab labels in state 20 and for the track line in the state 10 description,
     * indexed by savedSlot.
     */
    private static final int[] secondaryTrackNames = {157, 158, 159};
    private static final int[] primaryTrackNames = {160, 161, 162, 163};
    /**
     * Selections remembered per list state and written by selectItem: One belongs to state 1, Two
     * to state 5, Three to state 2 and Four to state 10. changeState puts each one back when its
     * state is entered again.
     */
    private static int savedPageOne = 0;
    private static int savedPageTwo = 0;
    private static int savedPageThree = 0;
    private static int savedPageFour = 0;
    /**
     * savedColumn is the row within a shop page and savedRow is the page index, both stored on
     * selecting in state 14. They restore the shop position on return from 15, 17 or 18, and state
     * 17 uses them to mark the bought item. savedSlot is the track index chosen in state 20.
     */
    private static int savedColumn = 0;
    private static int savedRow = 0;
    private static int savedSlot = 0;
    /**
     * Current indices into colorPalettes for the rows shown in states 11, 12 and 13. Left and
     * right wrap them at both ends, so each stays between 0 and 6.
     */
    public static int colorIndex;
    public static int styleIndex;
    public static int themeIndex;
    /**
     * Built by loadInfoText when state 10 is built in playMode 1, and passed to
     * backdrop.showResults in state 21.
     */
    private String infoText;
    /**
     * Seven colour pairs for drawLevelPanel: entry 1 fills the outer rectangle and entry 0 the
     * inset one. The same index is passed to copyPaletteRange as the palette set, and the array
     * length bounds the wrap-around in onKey.
     */
    public static final int[][] colorPalettes = {{16711680, 7734032}, {255, 2449}, {16731847, 10498429}, {3783168, 2388992}, {16771584, 10523136}, {16739115, 12928276}, {7878022, 7022463}};
    /**
     * Text id for each palette index, printed under the text 109 caption in drawLevelPanel. It has
     * one entry per colorPalettes row.
     */
    public static final int[] labelIds = {48, 50, 51, 49, 47, 45, 46};
    /**
     * previousState is set by changeState to the state being left. Back in states 15, 17 and 18,
     * and both back and select in state 21, depend on it.
     */
    private int currentState;
    private int previousState;
    /**
     * Highlighted row of currentMenu in list states. In state 20 it is instead the tab and track
     * index, and in state 14 it is the row within the current shop page.
     */
    private int selection;
    /**
     * In state 14 this is the shop page index (the active tab), not a pixel offset. The default
     * branch of changeState sets it to 0.
     */
    private int scrollOffset;
    private ScrollPanel currentMenu;
    private Backdrop backdrop;
    /**
     * Set by markDirty and cleared by every changeState. When reset finds it true and not locked,
     * it opens state 10 instead of state 1 or 21.
     */
    private boolean needsRebuild;
    /**
     * Computed when entering state 10. When true, the row with command 19 is left out of that
     * menu.
     */
    private boolean levelLocked;
    /**
     * Key sequence matched in state 1. cheatProgress counts how many keys in a row have matched so
     * far.
     */
    public static int[] cheatKeys = {49, 51, 51, 49, 51};
    public int cheatProgress;
    /**
     * In state 21, true shows the world selector through backdrop.showWorld and false shows the
     * results through backdrop.showResults.
     */
    private boolean confirmMode;
    /**
     * Message laid over the backdrop in state 21. While it is non-null, back or select in state 21
     * only clears it.
     */
    private String hintText;
    /**
     * World index shown by the selector in state 21. Left and right keep it between 0 and 7.
     */
    private int focusIndex;
    private boolean firstRun;
    /**
     * Only read in reset. When it is true, reset clears it and opens state 1.
     */
    private boolean pendingReset;
    /**
     * Item index taken from Sections.shopPages. It indexes titleIds and descriptionIds in states
     * 15, 17 and 18.
     */
    private int itemIndex;
    /**
     * Both tables have fourteen entries indexed by item index: title text ids here and description
     * text ids below.
     */
    private static final int[] titleIds = {54, 56, 56, 58, 58, 60, 60, 62, 62, 63, 64, 65, 66, 67};
    private static final int[] descriptionIds = {80, 81, 86, 82, 87, 83, 88, 79, 84, 85, 90, 91, 92, 89};
    private int cost;
    /**
     * Set by copyPaletteRange. The next update calls reloadPalette to clear it, onHide clears it
     * without reloading, and while it is set drawLevelPanel shows text 110.
     */
    public static boolean screenDirty;
    /**
     * Tab label text ids for the eight upgrade slots. slotIndex selects one, and the right key
     * stops at slot 7.
     */
    private static final int[] slotTextIds = {95, 100, 101, 102, 97, 98, 99, 96};
    private int slotIndex;
    /**
     * Upgrade price per slot, indexed by tier minus 1. Buying lowers a slot's tier by one, so
     * tiers count down to 0, where canUpgrade refuses. For example, slot 1 at tier 4 costs 20,
     * then 15 at tier 3.
     */
    private static final int[][] slotPrices = {{5, 5, 5, 5}, {10, 15, 15, 20}, {10, 15, 15, 20}, {5, 5, 5, 5}, {10, 10, 15, 20}, {10, 15, 15, 20}, {5, 5, 5, 5}, {5, 5, 5, 5}};
    /**
     * Overlay image per slot, drawn over image 547 in drawStatusBar and tinted by the slot's tier
     * colour.
     */
    private static final int[] slotLabels = {560, 559, 558, 556, 557, 554, 555, 553};
    /**
     * blinkCounter flips blinkOn each time it passes 250 ticks in state 19, which makes the
     * selected slot's label blink. blinkTimer climbs to 2000 and then restarts at 0.
     */
    private int blinkTimer;
    private int blinkCounter;
    private boolean blinkOn;
    /**
     * playMode 1 is set by command -9 and takes track and statValue from the world tables.
     * playMode 0 is set by -7 or -8 together with variant 0 or 1, and the track is picked in state
     * 20.
     */
    public int track;
    public int variant;
    public int playMode;
    public int statValue;
    /**
     * Set to false only while state 20 draws its panel under Framework.e, then set back to true.
     */
    public static boolean skipRender = true;
    /**
     * Five text ids per upgrade slot, indexed by that slot's tier, so tiers run from 0 to 4.
     * tierColors gives the tint for the same tier range.
     */
    public static final int[][] slotHintIds = {{140, 116, 117, 118, 141}, {140, 119, 120, 121, 141}, {140, 122, 123, 124, 141}, {140, 125, 126, 127, 141}, {140, 128, 129, 130, 141}, {140, 131, 132, 133, 141}, {140, 134, 135, 136, 141}, {140, 137, 138, 139, 141}};
    public static final int[] tierColors = {211, 212, 213, 214, 215};
    /**
     * Animation frame from 0 to 31 for the preview in states 11 to 13. update advances it once
     * frameTicks passes 100, and drawLevelPanel draws image 1 + frameIndex.
     */
    private static int frameIndex;
    private static int frameTicks;
    /**
     * Labels of the three colour rows. The index that matches activeTab is drawn in the middle box
     * of drawLevelPanel.
     */
    private int[] headerIds;
    /**
     * Set by changeState: state 11 gives 1, state 12 gives 2 and state 13 gives 0. drawLevelPanel
     * uses it to place the other two rows above or below.
     */
    private int activeTab;

    /**
     * Start state after construction: 33 unless the intro has been seen or the game is locked, in
     * which case defaultState (23).
     */
    private static int pickStartState() {
        return (GameData.introSeen || GameState.isLocked()) ? defaultState() : 33;
    }

    /**
     * Also the state that select leads to from state 33.
     */
    private static int defaultState() {
        return 23;
    }

    /**
     * Makes the next reset open state 10 (unless locked) instead of state 1 or the results.
     */
    public final void markDirty() {
        needsRebuild = true;
    }

    /**
     * Only sets up fields and layout metrics. backdrop and currentMenu stay null until reset, so
     * the screen does nothing until then.
     */
    public Settings() {
        new Icons(6);
        hintText = null;
        pendingReset = false;
        blinkTimer = 0;
        blinkCounter = 0;
        blinkOn = true;
        headerIds = new int[]{44, 173, 174};
        firstRun = true;
        layoutGap = Painter.fontHeight(4);
        buttonHeight = Painter.fontHeight(3);
        headerOffset = Painter.fontHeight(3);
        footerOffset = Painter.fontHeight(4);
    }

    /**
     * Selection is adjusted while currentState still holds the state being left, because cases 14,
     * 20 and 21 test it. Only after that are previousState and currentState moved and the panel
     * rebuilt for the new state.
     */
    private final void changeState(int targetState) {
        needsRebuild = false;
        switch (targetState) {
            case 1:
                selection = savedPageOne;
                break;
            case 2:
                selection = savedPageThree;
                break;
            case 5:
                selection = savedPageTwo;
                break;
            case 10:
                selection = savedPageFour;
                // Locked when the mode is not playMode 1, or the level has reached the world's
                // level count, or both upgrade slots 0 and 7 are at tier 0. For example, playMode
                // 1 with level 2 of 4 and slot 0 at tier 1 is unlocked.
                levelLocked = (playMode != 1) || (GameData.level >= MainCanvas.levelCounts[GameData.world]) || ((GameData.upgradeTiers[0] == 0) && (GameData.upgradeTiers[7] == 0));
                if (playMode == 1) {
                    // In playMode 1, track, variant and stat come from the current world's tables
                    // rather than from a pick in state 20.
                    track = MainCanvas.worldTracks[GameData.world];
                    variant = DeviceCheck.variantOf(track);
                    statValue = MainCanvas.worldStats[GameData.world];
                }
                break;
            case 11:
                activeTab = 1;
                break;
            case 12:
                activeTab = 2;
                break;
            case 13:
                activeTab = 0;
                break;
            case 14:
                // Coming from state 10 opens the first shop page. Coming back from a detail state
                // (15, 17, 18) restores the row and page stored by selectItem, and otherwise the
                // row is 0.
                if (currentState == 10) {
                    scrollOffset = 0;
                }
                if ((currentState == 15) || (currentState == 17) || (currentState == 18)) {
                    selection = savedColumn;
                    scrollOffset = savedRow;
                } else {
                    selection = 0;
                }
                break;
            case 19:
                blinkOn = true;
                blinkTimer = 0;
                break;
            case 20:
                // From state 10 the track picked earlier is restored. Re-entering 20 from 20, as
                // left and right do, keeps the selection onKey has just changed, and any other
                // origin starts at tab 0.
                if (currentState == 10) {
                    selection = savedSlot;
                } else if (currentState != targetState) {
                    selection = 0;
                }
                break;
            // State 22 never becomes current. It turns on confirmMode and falls through as state
            // 21.
            case 22:
                confirmMode = true;
                targetState = 21;
            case 21:
                // At level 0 the selector shows the previous world (world 0 stays 0), and
                // otherwise the current one. For example, world 3 at level 0 gives 2, and world 3
                // at level 2 gives 3.
                focusIndex = GameData.level == 0 ? (GameData.world == 0 ? 0 : GameData.world - 1) : GameData.world;
                hintText = null;
                if (confirmMode) {
                    backdrop.showWorld(GameData.progress, focusIndex, MainCanvas.worldStats[focusIndex], TextTable.get(144), focusIndex, true, false);
                } else {
                    // Hints show on arriving from the run, not when back turns the map into results.
                    if (currentState != 21) {
                        // Later checks overwrite earlier ones, so the hint is the one for the
                        // highest-indexed unmet goal. For example, goals {0, 1, 0} give
                        // goalHints[2].
                        if (GameState.playScreen.goals[0] == 0) {
                            hintText = Sections.goalHints[0];
                        }
                        if (GameState.playScreen.goals[1] == 0) {
                            hintText = Sections.goalHints[1];
                        }
                        if (GameState.playScreen.goals[2] == 0) {
                            hintText = Sections.goalHints[2];
                        }
                    }
                    backdrop.showResults(GameState.playScreen.goals, MainCanvas.worldStats[focusIndex], TextTable.get(143), infoText);
                }
                break;
            case 26:
                selection = 0;
                break;
            // Any other state starts at row 0 and, for the shop, page 0.
            default:
                selection = 0;
                scrollOffset = 0;
                break;
        }
        previousState = currentState;
        currentState = targetState;
        rebuildMenu();
    }

    /**
     * These helpers fill the panel's tab row from a fixed list of text ids, with selected marking
     * the highlighted tab and font passed through.
     */
    private static final void addPrimaryTrackTabs(ScrollPanel target, int selected, int font) {
        target.setLabelIds(primaryTrackNames, selected, font);
    }

    private static final void addSecondaryTrackTabs(ScrollPanel target, int selected, int font) {
        target.setLabelIds(secondaryTrackNames, selected, font);
    }

    private static final void addHelpTabs(ScrollPanel target, int selected, int font) {
        // Tab 0 belongs to state 3, tab 1 to 8, tab 2 to 24 and tab 3 to 25, matching the tab
        // index rebuildMenu passes and the order the left and right keys step through.
        target.setLabelIds(new int[]{5, 18, 37, 222}, selected, font);
    }

    private static final void addAboutTab(ScrollPanel target, int font) {
        target.setLabelIds(new int[]{17}, 0, font);
    }

    private static final void addShopTabs(ScrollPanel target, int selected, int font) {
        target.setLabelIds(new int[]{42, 43, 52}, selected, font);
    }

    /**
     * Throws away the old panel and builds a new one for currentState. menuHeight leaves 58 pixels
     * at the top plus the soft-key bar, and barHeight is reused as the full screen height.
     */
    private final void rebuildMenu() {
        int barHeight = 0;
        int menuHeight = Device.getHeight() - 58 - GameState.softKeyHeight;
        int canvasW = Device.getWidth();
        barHeight = Device.getHeight();
        int panelH = barHeight - GameState.softKeyHeight;
        switch (currentState) {
            case 1:
                // The first argument of each row matches a command value that selectItem
                // dispatches on: non-negative values are target states and negative values are
                // actions.
                currentMenu = new ScrollPanel(0, panelH, canvasW, 1);
                if (Framework.d) {
                    currentMenu.setTextId(279, 8, 3);
                    currentMenu.addItem(ListRow.create(-12, 281, 8, 3, true, 356));
                    currentMenu.addItem(ListRow.create(26, 280, 8, 3, true, 356));
                } else {
                    currentMenu.setLabel(-1);
                    currentMenu.addItem(ListRow.create(2, 2, 8, 3, true, 356));
                }
                if (Framework.c) {
                    currentMenu.addItem(ListRow.create(-1, 181, 8, 3, true, 356));
                }
                currentMenu.addItem(ListRow.create(5, 3, 8, 3, true, 356));
                currentMenu.addItem(ListRow.create(3, 5, 8, 3, true, 356));
                currentMenu.addItem(ListRow.create(9, 17, 8, 3, true, 356));
                // selection must be a valid row index here. It comes from savedPageOne, so the row
                // set must not shrink between visits.
                currentMenu.itemAt(selection).selected = 1;
                currentMenu.scrollLocked = true;
                break;
            case 2:
                currentMenu = new ScrollPanel(0, panelH, canvasW, 1);
                currentMenu.setLabel(-1);
                currentMenu.addItem(ListRow.create(-7, 8, 8, 3, true, 356));
                currentMenu.addItem(ListRow.create(-8, 9, 8, 3, true, 356));
                currentMenu.addItem(ListRow.create(-9, 10, 8, 3, true, 356));
                currentMenu.addItem(ListRow.create(22, 11, 8, 3, true, 356));
                currentMenu.itemAt(selection).selected = 1;
                currentMenu.scrollLocked = true;
                break;
            case 3:
                // Tab pages share one layout: tabs at the top, one text page below, and setIcons
                // flags that differ by page position.
                currentMenu = new ScrollPanel(0, buttonHeight, canvasW, panelH - buttonHeight, true);
                addHelpTabs(currentMenu, 0, 4);
                currentMenu.addItem(ListRow.textPage(22));
                currentMenu.setIcons(false, true);
                break;
            case 5:
                currentMenu = new ScrollPanel(0, 58, canvasW, menuHeight);
                currentMenu.setTextId(4, 8, 3);
                if (optionsEnabled) {
                    // Row -10 shows and drives musicEnabled and row -11 drives effectsEnabled,
                    // matching applyOption. A toggleState of 1 means on.
                    ListRow soundItem = ListRow.createToggle(-10, 13, 4, 3, 356);
                    soundItem.setIcon(16);
                    soundItem.setIcon(15);
                    soundItem.toggleState = GameState.audio.musicEnabled ? 1 : 0;
                    currentMenu.addItem(soundItem);
                    ListRow musicItem = ListRow.createToggle(-11, 12, 4, 3, 356);
                    musicItem.setIcon(16);
                    musicItem.setIcon(15);
                    musicItem.toggleState = GameState.audio.effectsEnabled ? 1 : 0;
                    currentMenu.addItem(musicItem);
                }
                // With optionsEnabled false this is the only row, so the saved selection for state
                // 5 must be 0 in that case.
                currentMenu.addItem(ListRow.create(30, 172, 4, 3, true, 356));
                currentMenu.itemAt(selection).selected = 1;
                currentMenu.scrollLocked = true;
                break;
            case 6:
                currentMenu = new ScrollPanel(0, 58, canvasW, menuHeight);
                currentMenu.setTextId(6, 8, 3);
                currentMenu.addItem(ListRow.create(-2, 28, 8, 3, true, 356));
                currentMenu.addItem(ListRow.create(1, 29, 8, 3, true, 356));
                // States 6 and 30 start on their last selectable row and state 23 on its first,
                // whatever was selected before.
                selection = currentMenu.lastSelectable;
                currentMenu.itemAt(selection).selected = 1;
                break;
            case 8:
                currentMenu = new ScrollPanel(0, buttonHeight, canvasW, panelH - buttonHeight, true);
                addHelpTabs(currentMenu, 1, 4);
                currentMenu.addItem(ListRow.textPage(25));
                currentMenu.setIcons(true, true);
                break;
            case 9:
                currentMenu = new ScrollPanel(0, buttonHeight, canvasW, panelH - buttonHeight, true);
                addAboutTab(currentMenu, 4);
                // Version string read from the standard MIDlet-Version application property and
                // formatted into text 23 with text 24.
                currentMenu.addItem(ListRow.createText(TextTable.format(23, new String[]{Device.getAppProperty("MIDlet-Version"), TextTable.get(24)})));
                currentMenu.setIcons(false, false);
                break;
            case 10:
                int headerY = 0;
                if (playMode == 0) {
                    // Leaves room for the title that drawQuickRaceTitle draws at the same height / 40
                    // top. For example, height 320 gives 8 plus headerOffset.
                    headerY = (barHeight / 40) + headerOffset;
                }
                int contentHeight = barHeight - headerY - GameState.softKeyHeight;
                currentMenu = new ScrollPanel(0, headerY, canvasW, contentHeight);
                ListRow descItem;
                if (playMode == 1) {
                    loadInfoText();
                    currentMenu.addItem(ListRow.levelPreview(GameData.world, GameData.level));
                    // Description lines: variant name, world name (with the text 35 prefix only in
                    // portrait), and the stat. The quick-race branch below takes the name from the
                    // picked track's table instead.
                    descItem = ListRow.createText(new StringBuffer().append(TextTable.get(2)).append(": ").append(variant == 0 ? TextTable.get(8) : TextTable.get(9)).append("\n").append(isLandscape() ? "" : new StringBuffer().append(TextTable.get(35)).append(": ").toString()).append(TextTable.get(MainCanvas.worldNameIds[GameData.world])).append("\n").append(TextTable.get(36)).append(": ").append(statValue).toString());
                    currentMenu.addItem(descItem);
                } else {
                    descItem = ListRow.createText(new StringBuffer().append(TextTable.get(2)).append(": ").append(variant == 0 ? TextTable.get(8) : TextTable.get(9)).append("\n").append(isLandscape() ? "" : new StringBuffer().append(TextTable.get(35)).append(": ").toString()).append(variant == 0 ? TextTable.get(primaryTrackNames[savedSlot]) : TextTable.get(secondaryTrackNames[savedSlot])).append("\n").append(TextTable.get(36)).append(": ").append(statValue).toString());
                    currentMenu.addItem(descItem);
                }
                int statsOffset = 0;
                // In landscape the description is fitted to the width and its negative height is
                // handed to the spacer row. In portrait the spacer gets 0.
                if (isLandscape()) {
                    descItem.fitWidth(canvasW);
                    statsOffset = -descItem.height;
                }
                currentMenu.addItem(ListRow.spacer(statsOffset));
                currentMenu.addItem(ListRow.create(-3, 34, 8, 3, true, 356));
                currentMenu.addItem(ListRow.create(11, 31, 8, 3, true, 356));
                currentMenu.addItem(ListRow.create(14, 37, 8, 3, true, 356));
                if (!levelLocked) {
                    currentMenu.addItem(ListRow.create(19, 107, 8, 3, true, 356));
                }
                // savedPageFour can point past the last row when levelLocked has dropped the
                // command 19 row, so it is clamped into the selectable range before being
                // highlighted.
                int firstSelectable = currentMenu.firstSelectable;
                int lastSelectable = currentMenu.lastSelectable;
                selection = savedPageFour;
                if (selection > lastSelectable) {
                    selection = lastSelectable;
                }
                if (selection < firstSelectable) {
                    selection = firstSelectable;
                }
                currentMenu.itemAt(selection).selected = 1;
                break;
            case 11:
            case 12:
            case 13:
                // Colour states get an empty full-screen panel, and drawLevelPanel does all their
                // drawing.
                currentMenu = new ScrollPanel(0, 0, canvasW, barHeight);
                break;
            case 14:
                buildShopMenu();
                break;
            case 15:
                currentMenu = new ScrollPanel(0, 58, canvasW, menuHeight, true);
                currentMenu.addItem(ListRow.title(TextTable.get(titleIds[itemIndex]), 4, 360));
                currentMenu.addItem(ListRow.createText(new StringBuffer().append(TextTable.get(descriptionIds[itemIndex])).append("\n").append(TextTable.get(238)).toString()));
                break;
            case 17:
                currentMenu = new ScrollPanel(0, 58, canvasW, menuHeight, true);
                currentMenu.addItem(ListRow.title(TextTable.get(titleIds[itemIndex]), 4, 360));
                currentMenu.addItem(ListRow.createText(new StringBuffer().append(TextTable.get(168)).append(": ").append("$").append(cost).append("\n").append(TextTable.get(41)).append(": ").append("$").append(GameData.money).append("\n").append(TextTable.get(descriptionIds[itemIndex])).toString()));
                break;
            case 18:
                currentMenu = new ScrollPanel(0, 58, canvasW, menuHeight, true);
                currentMenu.addItem(ListRow.title(TextTable.get(titleIds[itemIndex]), 4, 360));
                currentMenu.addItem(ListRow.createText(new StringBuffer().append(TextTable.get(descriptionIds[itemIndex])).append("\n").append(TextTable.get(94)).toString()));
                break;
            case 19:
                buildUpgradeMenu();
                break;
            case 20:
                // The track picker sits 75 pixels down and fills the space down to the soft-key
                // bar.
                int ph = barHeight - 75 - GameState.softKeyHeight;
                currentMenu = new ScrollPanel(0, 75, canvasW, ph, true);
                // Tabs and pages are indexed by selection. Variant 0 has four entries
                // (primaryTrackImages) and variant 1 has three (secondaryTrackImages); these match the
                // bound used by the right key.
                if (variant == 0) {
                    addPrimaryTrackTabs(currentMenu, selection, 4);
                    currentMenu.addItem(ListRow.imagePage(primaryTrackImages[selection]));
                } else {
                    addSecondaryTrackTabs(currentMenu, selection, 4);
                    currentMenu.addItem(ListRow.imagePage(secondaryTrackImages[selection]));
                }
                break;
            case 23:
                currentMenu = new ScrollPanel(0, 58, canvasW, menuHeight);
                currentMenu.setTextIds(207, 208, 8, 8, 3);
                currentMenu.addItem(ListRow.create(-4, 28, 8, 3, true, 356));
                currentMenu.addItem(ListRow.create(-5, 29, 8, 3, true, 356));
                selection = currentMenu.firstSelectable;
                currentMenu.itemAt(selection).selected = 1;
                break;
            case 24:
                currentMenu = new ScrollPanel(0, buttonHeight, canvasW, panelH - buttonHeight, true);
                addHelpTabs(currentMenu, 2, 4);
                currentMenu.addItem(ListRow.textPage(26));
                currentMenu.setIcons(true, true);
                break;
            case 25:
                currentMenu = new ScrollPanel(0, buttonHeight, canvasW, panelH - buttonHeight, true);
                addHelpTabs(currentMenu, 3, 4);
                currentMenu.addItem(ListRow.textPage(27));
                currentMenu.setIcons(true, false);
                break;
            case 26:
                currentMenu = new ScrollPanel(0, panelH, canvasW, 1);
                currentMenu.setLabel(-1);
                currentMenu.addItem(ListRow.create(2, 2, 8, 3, true, 356));
                currentMenu.itemAt(selection).selected = 1;
                currentMenu.scrollLocked = true;
                break;
            case 30:
                currentMenu = new ScrollPanel(0, 58, canvasW, menuHeight);
                currentMenu.setTextId(215, 8, 3);
                currentMenu.addItem(ListRow.createLabel(TextTable.get(216), 4));
                currentMenu.addItem(ListRow.create(-6, 28, 8, 3, true, 356));
                currentMenu.addItem(ListRow.create(5, 29, 8, 3, true, 356));
                selection = currentMenu.lastSelectable;
                currentMenu.itemAt(selection).selected = 1;
                break;
            case 31:
                currentMenu = new ScrollPanel(0, 58, canvasW, menuHeight, true);
                currentMenu.addItem(ListRow.createSpacer(217, 4));
                break;
            case 32:
                currentMenu = new ScrollPanel(0, 58, canvasW, menuHeight, true);
                currentMenu.addItem(ListRow.createSpacer(248, 4));
                break;
            case 33:
                currentMenu = new ScrollPanel(0, 58, canvasW, menuHeight, true);
                currentMenu.addItem(ListRow.createSpacer(249, 4));
                break;
            case 34:
                currentMenu = new ScrollPanel(0, 58, canvasW, menuHeight, true);
                currentMenu.addItem(ListRow.createSpacer(250, 4));
                break;
            default:
                currentMenu = new ScrollPanel(0, 58, canvasW, menuHeight);
                break;
        }
        // After every build the panel is laid out again. State 30 uses the fixed layout. While
        // locked, the shop, purchase confirm and upgrade screens cannot scroll, and panels with
        // selectable rows are scrolled to the selection straight away.
        if (currentMenu != null) {
            if (currentState == 30) {
                currentMenu.relayoutFixed();
            } else {
                currentMenu.relayout();
            }
            if (GameState.isLocked() && ((currentState == 17) || (currentState == 14) || (currentState == 19))) {
                currentMenu.scrollLocked = true;
            }
            if (currentMenu.hasSelectable()) {
                currentMenu.scrollToRow(selection);
                currentMenu.finishScroll();
            }
        }
    }

    /**
     * The top offset adds up the same pieces drawStatusBar draws above the panel: title line,
     * headerOffset, the slot image 547 and footerOffset. For a tier above 0 the hint adds the
     * price. For example, slot 4 at tier 3 shows slotPrices[4][2] = 15 and image 548 + 3.
     */
    private final void buildUpgradeMenu() {
        int offset = (Device.getHeight() / 40) + headerOffset + Painter.imageHeight(547) + footerOffset;
        int menuH = Device.getHeight() - offset - GameState.softKeyHeight;
        currentMenu = new ScrollPanel(0, offset, Device.getWidth(), menuH, true);
        currentMenu.setLabelIds(slotTextIds, slotIndex, 4);
        int tier = GameData.upgradeTiers[slotIndex];
        String hint = TextTable.get(slotHintIds[slotIndex][tier]);
        if (tier != 0) {
            hint = new StringBuffer().append(hint).append("\n").append(TextTable.get(106)).append(" ").append(slotPrices[slotIndex][tier - 1]).append(" ").append(TextTable.get(104)).append("\n").append(TextTable.get(105)).toString();
        }
        currentMenu.addItem(ListRow.imageText(hint, 4, -1, 548 + tier));
    }

    private static boolean isLandscape() {
        return Device.getWidth() > Device.getHeight();
    }

    /**
     * scrollOffset picks the page. Each row shows the item's title and either "$" with its price
     * or text 167 once it is owned. selection must fall within the page's length, which
     * changeState makes sure of by resetting it on page changes.
     */
    private final void buildShopMenu() {
        int offset = (Device.getHeight() / 40) + headerOffset + footerOffset;
        int menuH = Device.getHeight() - offset - GameState.softKeyHeight;
        currentMenu = new ScrollPanel(0, offset, Device.getWidth(), menuH, true);
        addShopTabs(currentMenu, scrollOffset, 4);
        for (int i = 0; i < Sections.shopPages[scrollOffset].length; i++) {
            currentMenu.addItem(ListRow.priceRow(titleIds[Sections.shopPages[scrollOffset][i]], GameData.owned[Sections.shopPages[scrollOffset][i]] == 0 ? new StringBuffer().append("$").append(Sections.prices[Sections.shopPages[scrollOffset][i]]).toString() : TextTable.get(167), 4, 360));
        }
        currentMenu.itemAt(selection).selected = 1;
    }

    /**
     * Runs on every update and sets the soft-key labels for the current state. In states 14, 17
     * and 19 while locked, no call is made, so the earlier labels stay.
     */
    private final void updateSoftKeys() {
        switch (currentState) {
            case 1:
            case 23:
                GameState.setSoftKeys(7, 19);
                break;
            case 3:
            case 8:
            case 9:
            case 15:
            case 18:
            case 24:
            case 25:
                GameState.setSoftKeys(21, -1);
                break;
            case 5:
                // In state 5 the second key label appears only while the highlighted row is the
                // one with command 30.
                GameState.setSoftKeys(21, (currentMenu.itemAt(selection).command == 30) ? 19 : -1);
                break;
            case 11:
            case 12:
            case 13:
                GameState.setSoftKeys(-1, 38);
                break;
            case 14:
                if (!GameState.isLocked()) {
                    GameState.setSoftKeys(21, 78);
                }
                break;
            case 17:
                if (!GameState.isLocked()) {
                    GameState.setSoftKeys(21, 93);
                }
                break;
            case 19:
                if (!GameState.isLocked()) {
                    updateUpgradeKeys();
                }
                break;
            case 21:
                // State 21 reached from state 2 offers only the back label, confirm mode adds 180,
                // and results show 180 alone.
                if (previousState == 2) {
                    GameState.setSoftKeys(21, -1);
                } else if (confirmMode) {
                    GameState.setSoftKeys(21, 180);
                } else {
                    GameState.setSoftKeys(-1, 180);
                }
                break;
            case 31:
                GameState.setSoftKeys(-1, 180);
                break;
            case 32:
            case 33:
            case 34:
                GameState.setSoftKeys(7, 180);
                break;
            default:
                GameState.setSoftKeys(21, 19);
                break;
        }
    }

    /**
     * Tier 0 means nothing more can be bought. Otherwise the points must cover the price for the
     * current tier. For example, slot 0 at tier 2 needs slotPrices[0][1] = 5 points.
     */
    private static boolean canUpgrade(int slot) {
        int tier = GameData.upgradeTiers[slot];
        if (tier == 0) {
            return false;
        }
        return GameData.points >= slotPrices[slot][tier - 1];
    }

    private void updateUpgradeKeys() {
        GameState.setSoftKeys(21, canUpgrade(slotIndex) ? 240 : -1);
    }

    /**
     * Makes a new backdrop each time, then picks the entry state in priority order: pendingReset,
     * first run, then needsRebuild. While locked, neither later branch changes state. Music
     * restarts on every reset except the very first.
     */
    public final void reset() {
        boolean wasFirstRun = firstRun;
        backdrop = new Backdrop(buttonHeight + 1);
        if (pendingReset) {
            pendingReset = false;
            changeState(1);
        } else if (firstRun) {
            changeState(pickStartState());
            firstRun = false;
        } else if (!needsRebuild) {
            if (!GameState.isLocked()) {
                // After a run in playMode 1 that is still pending and not quit, the results view
                // (confirmMode false) opens instead of the main menu.
                if (playMode == 1 && GameState.playScreen.pending && !MainCanvas.quitRequested) {
                    confirmMode = false;
                    changeState(21);
                } else {
                    changeState(1);
                }
            }
        } else if (!GameState.isLocked()) {
            changeState(10);
        }
        if (!wasFirstRun) {
            restartMusic();
        }
    }

    /**
     * Starts track 0 only when music is enabled.
     */
    private static void restartMusic() {
        if (GameState.audio.musicEnabled) {
            GameState.audio.playTrack(0);
        }
    }

    /**
     * Once the panel and backdrop are gone, update, paint and onKey do nothing until reset. A
     * palette change still waiting is dropped without a reload.
     */
    public final void onHide() {
        currentMenu = null;
        backdrop = null;
        screenDirty = false;
        GameState.audio.stopAll();
    }

    /**
     * Advances the panel and backdrop, then any state animation, then a pending palette reload,
     * and finally the soft keys, which read the freshly built state.
     */
    public final void update(int canvasId, int deltaTick) {
        if (currentMenu == null) {
            return;
        }
        currentMenu.update(deltaTick);
        if (backdrop != null) {
            backdrop.update(deltaTick);
        }
        switch (currentState) {
            case 11:
            case 12:
            case 13:
                frameTicks += deltaTick;
                // frameIndex wraps modulo 32, so frame 31 goes back to 0.
                if (frameTicks > 100) {
                    frameIndex = (frameIndex + 1) % 32;
                    frameTicks = 0;
                }
                break;
            case 19:
                if (!GameState.isLocked()) {
                    blinkCounter += deltaTick;
                    if (blinkCounter > 250) {
                        blinkOn = !blinkOn;
                        blinkCounter = 0;
                    }
                    // blinkTimer is only counted while not locked, so it stops during a lock.
                    if (blinkTimer < 2000) {
                        blinkTimer += deltaTick;
                    } else {
                        blinkTimer = 0;
                    }
                }
                break;
            default:
                break;
        }
        // A palette change from copyPaletteRange takes effect here, before the next paint.
        if (screenDirty) {
            reloadPalette();
        }
        updateSoftKeys();
    }

    /**
     * Non-body screens draw the header with image 544.
     */
    private final void drawBackground(Painter g) {
        drawHeader(g, false);
    }

    /**
     * Draws image 545 for body screens and 544 otherwise, centred at the top with no tint. World 7
     * adds image 546 just below the height of image 544.
     */
    private static void drawHeader(Painter g, boolean bodyState) {
        g.tint = -1;
        g.drawImage(bodyState ? 545 : 544, (Device.getWidth() >> 1), 0, 17);
        if (GameData.world == 7) {
            int y = Painter.imageHeight(544);
            g.drawImage(546, (Device.getWidth() >> 1), y, 33);
        }
    }

    /**
     * In playMode 1 it formats text 76, or text 77 at level 3, with the world name, the 1-based
     * level and the zone count, where a count of 4 is shown as 3. For example, world 2, level 1
     * with count 4 gives {text 147, "2", "3"}. World 7 and quick races use fixed texts.
     */
    private void loadInfoText() {
        if (playMode == 1) {
            if (GameData.world == 7) {
                infoText = TextTable.get(155);
            } else {
                int totalZones = MainCanvas.levelCounts[GameData.world];
                if (totalZones == 4) {
                    totalZones--;
                }
                String[] args = {TextTable.get(145 + GameData.world), Integer.toString(GameData.level + 1), Integer.toString(totalZones)};
                if (GameData.level == 3) {
                    infoText = TextTable.format(77, args);
                } else {
                    infoText = TextTable.format(76, args);
                }
            }
        } else if (variant == 0) {
            infoText = TextTable.get(153);
        } else {
            infoText = TextTable.get(154);
        }
    }

    /**
     * Each state picks its header, any extra drawing and the panel. State 22 draws nothing, and
     * state 21 draws the backdrop instead of the panel.
     */
    public final void paint(Painter g) {
        if (currentMenu != null) {
            switch (currentState) {
                case 1:
                    drawBackground(g);
                    currentMenu.draw(g);
                    if (GameState.cheatsEnabled) {
                        g.strokeColor = 16711680;
                        g.drawString("cheat code open", (Device.getWidth() >> 1), (Device.getHeight() >> 1) - (Device.getHeight() >> 2), 17);
                    }
                    break;
                case 19:
                    drawHeader(g, true);
                    drawStatusBar(g);
                    currentMenu.draw(g);
                    break;
                case 20:
                    if (Framework.e) {
                        skipRender = false;
                    }
                    drawHeader(g, true);
                    currentMenu.draw(g);
                    if (Framework.e) {
                        skipRender = true;
                    }
                    break;
                case 21:
                    drawHeader(g, true);
                    backdrop.paint(g);
                    // The hint overlay uses fixed coordinates (a 176 by 110 frame from y 55) and
                    // is drawn over the backdrop.
                    if (hintText != null) {
                        GameState.drawFrame(g, 0, 55, 176, 110);
                        g.setFont(3);
                        g.drawString(TextTable.get(164), 88, 55, 1);
                        g.drawString(hintText, 88, 110, 33);
                        g.setFont(4);
                        g.drawString(TextTable.get(165), 88, 165 - layoutGap, 33);
                        g.drawString(TextTable.get(166), 88, 165, 33);
                        return;
                    }
                    break;
                case 22:
                    break;
                case 26:
                    drawBackground(g);
                    g.setFont(4);
                    // Under state 26, which of the two messages appear depends on Framework.e and
                    // Framework.f. When both or neither are set, both lines are drawn at different
                    // heights.
                    if (Framework.e && !Framework.f) {
                        g.drawString(new StringBuffer().append("1 ").append(TextTable.get(282)).toString(), (Device.getWidth() >> 1), (Device.getHeight() >> 1) - (Device.getHeight() >> 3), 17);
                    } else if (!Framework.e && Framework.f) {
                        g.drawString(new StringBuffer().append(Framework.b_4).append(TextTable.get(283)).toString(), (Device.getWidth() >> 1), (Device.getHeight() >> 1) - (Device.getHeight() >> 3), 17);
                    } else {
                        g.drawString(new StringBuffer().append(Framework.b_4).append(TextTable.get(283)).toString(), (Device.getWidth() >> 1), (Device.getHeight() >> 1) - (Device.getHeight() >> 3), 17);
                        g.drawString(new StringBuffer().append("1 ").append(TextTable.get(282)).toString(), (Device.getWidth() >> 1), (Device.getHeight() >> 1) - (Device.getHeight() >> 5), 17);
                    }
                    break;
                case 3:
                case 8:
                case 24:
                case 25:
                    drawHeader(g, true);
                    g.setFont(3);
                    g.drawString(TextTable.get(5), 4, 0, 20);
                    currentMenu.draw(g);
                    break;
                case 9:
                    drawHeader(g, true);
                    g.setFont(3);
                    g.drawString(TextTable.get(17), 4, 0, 20);
                    currentMenu.draw(g);
                    break;
                case 10:
                    drawHeader(g, true);
                    drawQuickRaceTitle(g);
                    currentMenu.draw(g);
                    break;
                case 11:
                    drawHeader(g, true);
                    drawLevelPanel(g, colorIndex);
                    currentMenu.draw(g);
                    break;
                case 12:
                    drawHeader(g, true);
                    drawLevelPanel(g, styleIndex);
                    currentMenu.draw(g);
                    break;
                case 13:
                    drawHeader(g, true);
                    drawLevelPanel(g, themeIndex);
                    currentMenu.draw(g);
                    break;
                case 14:
                    drawHeader(g, true);
                    drawCostSummary(g);
                    currentMenu.draw(g);
                    break;
                default:
                    drawBackground(g);
                    currentMenu.draw(g);
                    break;
            }
        }
    }

    /**
     * Key codes come in groups. -7 and -11 mostly go back or exit, -6, -5 and 53 confirm, -4 and
     * 54 go right, -3 and 52 go left, -2 and 56 go down, -1 and 50 go up, and 48 is handled only
     * in the shop.
     */
    public final void onKey(int key) {
        if (currentMenu == null) {
            return;
        }
        if (currentState == 9) {
            // keeps the last seven key codes
            GameState.keyHistory = (GameState.keyHistory << 8) | (byte) key;
            GameState.keyHistory &= 72057594037927935L;
            if (GameState.keyHistory == 14411536054958393L) {
                GameState.cheatsEnabled = !GameState.cheatsEnabled;
                GameState.keyHistory = 0L;
            }
        }
        if (currentState == 1) {
            // A matching key moves to the next position and any other key starts over at 0. After
            // five matches the flag toggles only when Framework.i is set, and the count resets
            // either way.
            if (key == cheatKeys[cheatProgress]) {
                cheatProgress++;
                if (cheatProgress == 5) {
                    if (Framework.i) {
                        GameState.cheatsEnabled = !GameState.cheatsEnabled;
                    }
                    cheatProgress = 0;
                }
            } else {
                cheatProgress = 0;
            }
        }

        switch (key) {
            case -11:
            case -7:
                switch (currentState) {
                    case 1:
                        if (!GameState.isLocked()) {
                            changeState(6);
                        }
                        break;
                    case 2:
                    case 3:
                    case 5:
                    case 8:
                    case 9:
                    case 24:
                    case 25:
                    case 26:
                        changeState(1);
                        break;
                    case 6:
                        if (!GameState.isLocked()) {
                            changeState(1);
                        }
                        break;
                    case 10:
                        // Back from the level screen returns to the mode menu in playMode 1 and to
                        // the track picker otherwise.
                        if (playMode == 1) {
                            changeState(2);
                        } else {
                            changeState(20);
                        }
                        break;
                    case 14:
                    case 19:
                        if (!GameState.isLocked()) {
                            changeState(10);
                        }
                        break;
                    case 15:
                    case 17:
                    case 18:
                        // Detail states are only entered from the shop, so previousState is 14,
                        // and changeState puts back the stored page and row.
                        changeState(previousState);
                        break;
                    case 20:
                        changeState(2);
                        break;
                    case 21:
                        // Back in state 21: from state 2 it returns there. Otherwise it toggles
                        // between the selector and the results, except that a visible hint is only
                        // cleared.
                        if (previousState == 2) {
                            changeState(previousState);
                        } else if (confirmMode) {
                            confirmMode = false;
                            changeState(21);
                        } else if (hintText == null) {
                            confirmMode = true;
                            changeState(21);
                        } else {
                            hintText = null;
                        }
                        break;
                    case 23:
                    case 32:
                    case 33:
                    case 34:
                        Device.exit();
                        break;
                    case 30:
                        changeState(5);
                        break;
                }
                break;
            case -6:
            case -5:
            case 53:
                switch (currentState) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 20:
                    case 23:
                    case 26:
                    case 30:
                        selectItem();
                        break;
                    case 14:
                        if (!GameState.isLocked()) {
                            selectItem();
                        }
                        break;
                    case 17:
                        // Money is not checked again here because selectItem only enters state 17
                        // when cost is no more than money. The item is marked owned, paid for and
                        // saved, then the shop is rebuilt.
                        GameData.owned[Sections.shopPages[savedRow][savedColumn]] = 1;
                        // Effects play only when effects are on and music is off, the same rule
                        // used in purchaseUpgrade and pickColor.
                        if (GameState.audio.effectsEnabled && !GameState.audio.musicEnabled) {
                            GameState.audio.playEffect(11);
                        }
                        GameData.money -= cost;
                        GameData.save();
                        changeState(14);
                        break;
                    case 19:
                        if (!GameState.isLocked()) {
                            // The check is repeated inside purchaseUpgrade. Rebuilding state 19
                            // afterwards shows the lower tier, the new price and the restarted
                            // blink.
                            if (canUpgrade(slotIndex)) {
                                blinkTimer = 0;
                                blinkOn = true;
                                purchaseUpgrade(slotIndex);
                                changeState(19);
                            }
                        }
                        break;
                    case 21:
                        // Select does nothing when state 21 was reached from state 2. In the
                        // selector it goes to state 31 for world 7 and to the level screen
                        // otherwise. On the results screen it opens the selector in playMode 1 and
                        // the main menu otherwise.
                        if (previousState != 2) {
                            if (confirmMode) {
                                if (GameData.world == 7) {
                                    changeState(31);
                                } else {
                                    changeState(10);
                                }
                            } else if (hintText == null) {
                                if (playMode == 1) {
                                    confirmMode = true;
                                    changeState(21);
                                } else {
                                    changeState(1);
                                }
                            } else {
                                hintText = null;
                            }
                        }
                        break;
                    case 31:
                        changeState(2);
                        break;
                    case 32:
                    case 34:
                        if (!GameState.isLocked()) {
                            changeState(1);
                        }
                        break;
                    case 33:
                        changeState(defaultState());
                        break;
                }
                break;
            case -4:
            case 54:
                switch (currentState) {
                    case 3:
                        changeState(8);
                        break;
                    case 5:
                        if (optionsEnabled) {
                            // In the options state, right calls release on the highlighted row and
                            // left calls press. applyOption then reads isToggled to apply the new
                            // value.
                            currentMenu.itemAt(selection).release();
                            applyOption();
                        }
                        break;
                    case 8:
                        changeState(24);
                        break;
                    case 11:
                        colorIndex++;
                        // Wraps past the last palette to index 0, and left wraps 0 to the last, so
                        // the index stays between 0 and 6.
                        if (colorIndex > colorPalettes.length - 1) {
                            colorIndex = 0;
                        }
                        pickColor(0, colorIndex);
                        break;
                    case 12:
                        styleIndex++;
                        if (styleIndex > colorPalettes.length - 1) {
                            styleIndex = 0;
                        }
                        pickColor(1, styleIndex);
                        break;
                    case 13:
                        themeIndex++;
                        if (themeIndex > colorPalettes.length - 1) {
                            themeIndex = 0;
                        }
                        pickColor(2, themeIndex);
                        break;
                    case 14:
                        // The right key stops at the last shop page. changeState(14) then starts
                        // the new page at row 0.
                        if (!GameState.isLocked() && (scrollOffset < (Sections.shopPages.length - 1))) {
                            scrollOffset++;
                            changeState(14);
                        }
                        break;
                    case 19:
                        if (!GameState.isLocked() && (slotIndex < 7)) {
                            slotIndex++;
                            changeState(19);
                        }
                        break;
                    case 20:
                        // Under Framework.e the right key does nothing in state 20, while the left
                        // key still moves.
                        if (!Framework.e) {
                            int maxOption = variant == 0 ? 3 : 2;
                            if (selection < maxOption) {
                                selection++;
                                changeState(20);
                            }
                        }
                        break;
                    case 21:
                        // The selector stops at worlds 0 and 7, and each step shows that world's
                        // stat through worldStats[focusIndex].
                        if (confirmMode && focusIndex < 7) {
                            focusIndex++;
                            backdrop.showWorld(GameData.progress, focusIndex, MainCanvas.worldStats[focusIndex], TextTable.get(144), focusIndex, true, false);
                        }
                        break;
                    case 24:
                        changeState(25);
                        break;
                }
                break;
            case -3:
            case 52:
                switch (currentState) {
                    case 5:
                        if (optionsEnabled) {
                            currentMenu.itemAt(selection).press();
                            applyOption();
                        }
                        break;
                    case 8:
                        changeState(3);
                        break;
                    case 11:
                        colorIndex--;
                        if (colorIndex < 0) {
                            colorIndex = colorPalettes.length - 1;
                        }
                        pickColor(0, colorIndex);
                        break;
                    case 12:
                        styleIndex--;
                        if (styleIndex < 0) {
                            styleIndex = colorPalettes.length - 1;
                        }
                        pickColor(1, styleIndex);
                        break;
                    case 13:
                        themeIndex--;
                        if (themeIndex < 0) {
                            themeIndex = colorPalettes.length - 1;
                        }
                        pickColor(2, themeIndex);
                        break;
                    case 14:
                        if (!GameState.isLocked() && (scrollOffset > 0)) {
                            scrollOffset--;
                            changeState(14);
                        }
                        break;
                    case 19:
                        if (!GameState.isLocked() && (slotIndex > 0)) {
                            slotIndex--;
                            changeState(19);
                        }
                        break;
                    case 20:
                        if (selection > 0) {
                            selection--;
                            changeState(20);
                        }
                        break;
                    case 21:
                        if (confirmMode && focusIndex > 0) {
                            focusIndex--;
                            backdrop.showWorld(GameData.progress, focusIndex, MainCanvas.worldStats[focusIndex], TextTable.get(144), focusIndex, true, false);
                        }
                        break;
                    case 24:
                        changeState(8);
                        break;
                    case 25:
                        changeState(24);
                        break;
                }
                break;
            case -2:
            case 56:
                switch (currentState) {
                    case 1:
                    case 5:
                    case 6:
                    case 14:
                    case 23:
                    case 30:
                        selection = currentMenu.selectNext(selection);
                        break;
                    case 11:
                        // Down goes from row 11 to 12 and from 13 to 11, and up does the reverse.
                        // These match the rows drawLevelPanel places next to the middle box. State
                        // 12 has no down and state 13 has no up.
                        changeState(12);
                        break;
                    case 2:
                        // With both flags set, selection keeps moving until it lands on row 0 or
                        // row 3.
                        if (Framework.d && Framework.e) {
                            do {
                                selection = currentMenu.selectNext(selection);
                            } while (selection != 0 && selection != 3);
                        } else {
                            selection = currentMenu.selectNext(selection);
                        }
                        break;
                    case 13:
                        changeState(11);
                        break;
                    case 10:
                        // With both flags set, the level screen ignores down and up.
                        if (Framework.d && Framework.e) {
                            break;
                        }
                        selection = currentMenu.selectNext(selection);
                        break;
                }
                break;
            case -1:
            case 50:
                switch (currentState) {
                    case 1:
                    case 5:
                    case 6:
                    case 14:
                    case 23:
                    case 30:
                        selection = currentMenu.selectPrevious(selection);
                        break;
                    case 11:
                        changeState(13);
                        break;
                    case 12:
                        changeState(11);
                        break;
                    case 2:
                        if (Framework.d && Framework.e) {
                            do {
                                selection = currentMenu.selectPrevious(selection);
                            } while (selection != 0 && selection != 3);
                        } else {
                            selection = currentMenu.selectPrevious(selection);
                        }
                        break;
                    case 10:
                        if (Framework.d && Framework.e) {
                            break;
                        }
                        selection = currentMenu.selectPrevious(selection);
                        break;
                }
                break;
            case 48:
                switch (currentState) {
                    case 14:
                        // Adds 1000 money in the shop only while the cheat flag is on. The amount
                        // is not saved until the next save call.
                        if (GameState.cheatsEnabled) {
                            GameData.money += 1000;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Passes the key release to the panel.
     */
    public final void onKeyReleased(int index) {
        currentMenu.resetDrag(index);
    }

    /**
     * Reads the highlighted row's new toggle state and applies it by command: -10 switches music
     * (restarting track 0 when turned on) and -11 switches effects.
     */
    private void applyOption() {
        boolean enabled = currentMenu.itemAt(selection).isToggled();
        switch (currentMenu.itemAt(selection).command) {
            case -10:
                GameState.audio.setMusicEnabled(enabled);
                if (enabled) {
                    GameState.audio.playTrack(0);
                }
                break;
            case -11:
                // wasMusicOff holds the previous effectsEnabled value, so effect 3 plays only when
                // effects go from off to on while music is off.
                boolean wasMusicOff = GameState.audio.effectsEnabled;
                GameState.audio.effectsEnabled = enabled;
                if (enabled) {
                    if (!wasMusicOff && !GameState.audio.musicEnabled) {
                        GameState.audio.playEffect(3);
                    }
                } else {
                    GameState.audio.stopEffect(3);
                }
                break;
        }
    }

    /**
     * Pays the price for the current tier, then lowers the tier by one and saves. For example,
     * slot 1 at tier 4 with 30 points leaves 10 points and tier 3.
     */
    private void purchaseUpgrade(int slot) {
        if (canUpgrade(slot)) {
            int tier = GameData.upgradeTiers[slot];
            GameData.points -= slotPrices[slot][tier - 1];
            GameData.upgradeTiers[slot] = tier - 1;
            if (GameState.audio.effectsEnabled && !GameState.audio.musicEnabled) {
                GameState.audio.playEffect(10);
            }
            GameData.save();
        }
    }

    /**
     * Lays out the same heights buildUpgradeMenu reserves: title at height/40, the slot image
     * after headerOffset, and the points line under the image. The selected slot's overlay is
     * skipped while blinkOn is false.
     */
    private void drawStatusBar(Painter g) {
        g.setFont(3);
        int y = Device.getHeight() / 40;
        g.drawString(TextTable.get(210), (Device.getWidth() >> 1), y, 17);
        y += headerOffset;
        g.setFont(4);
        int x = (Device.getWidth() - Painter.imageWidth(547)) >> 1;
        g.drawImage(547, x, y, 20);
        for (int i = 0; i < slotLabels.length; i++) {
            if (i != slotIndex || blinkOn) {
                // Each overlay takes the tint for its slot's tier, and the tint is reset to -1
                // before the text below.
                g.tint = tierColors[GameData.upgradeTiers[i]];
                g.drawImage(slotLabels[i], x, y, 20);
            }
        }
        y += Painter.imageHeight(547);
        g.tint = -1;
        g.drawString(new StringBuffer().append(TextTable.get(103)).append(" ").append(GameData.points).append(" ").append(TextTable.get(104)).toString(), (Device.getWidth() >> 1), y, 17);
    }

    /**
     * The title is left-aligned in landscape and centred in portrait, and the money line sits
     * headerOffset below it.
     */
    private void drawCostSummary(Painter g) {
        g.setFont(3);
        int y = Device.getHeight() / 40;
        if (isLandscape()) {
            g.drawString(TextTable.get(211), 0, y, 20);
        } else {
            g.drawString(TextTable.get(211), (Device.getWidth() >> 1), y, 17);
        }
        y += headerOffset;
        String text = new StringBuffer().append(TextTable.get(41)).append(": ").append("$").append(GameData.money).toString();
        g.setFont(4);
        g.drawString(text, 4, y, 20);
    }

    /**
     * The box width is 50 or the widest row label plus 8, whichever is larger. The left column
     * starts at a quarter of the width left over by two boxes, and the right box mirrors it. For
     * example, width 240 with boxWidth 60 gives boxLeft 30 and rightX 150.
     */
    private final void drawLevelPanel(Painter g, int slot) {
        int boxWidth = 50;
        for (int i = 0; i < 3; i++) {
            int textW = Painter.stringWidth(4, TextTable.get(headerIds[i])) + 8;
            boxWidth = Math.max(boxWidth, textW);
        }
        int boxLeft = (Device.getWidth() - boxWidth - boxWidth) >> 2;
        int boxY = (Device.getHeight() - 50) >> 1;
        GameState.drawFrame(g, boxLeft, boxY, boxWidth, 50);
        int topH = 0;
        int topY = 0;
        int bottomY = 0;
        // Tab 2 stacks both other rows above the box, tab 0 stacks both below, and tab 1 puts one
        // on each side. The arrow image 561 sits in the gap.
        if (activeTab == 2) {
            bottomY = boxY - 25 - Painter.imageHeight(561) - 2;
            topY = bottomY - 25 - 1;
            topH = 25;
        } else if (activeTab == 0) {
            topY = boxY + 50 + Painter.imageHeight(561) + 2;
            bottomY = topY + 25 + 1;
            topH = 25;
        } else {
            topY = boxY - 25 - Painter.imageHeight(561) - 2;
            bottomY = boxY + 50 + Painter.imageHeight(561) + 2;
            topH = 25;
        }
        GameState.drawFrame(g, boxLeft, topY, boxWidth, topH);
        GameState.drawFrame(g, boxLeft, bottomY, boxWidth, 25);
        g.paintMode = 2;
        g.fillColor = colorPalettes[slot][1];
        // Outer rectangle in palette colour 1, then a rectangle 2 pixels smaller on each side in
        // colour 0 on top of it.
        g.fillRect(boxLeft + (boxWidth >> 2), boxY + 12, boxWidth >> 1, 25);
        g.fillColor = colorPalettes[slot][0];
        g.fillRect(boxLeft + (boxWidth >> 2) + 2, boxY + 12 + 2, (boxWidth >> 1) - 4, 21);
        g.drawImage(565, boxLeft - 1, boxY + 25, 10);
        g.drawImage(566, boxLeft + boxWidth + 1, boxY + 25, 6);
        // Arrows appear only on the sides where another row is drawn: none above for tab 0 and
        // none below for tab 2.
        if (activeTab != 0) {
            g.drawImage(561, boxLeft + (boxWidth >> 1), boxY - 1, 33);
        }
        if (activeTab != 2) {
            g.drawImage(562, boxLeft + (boxWidth >> 1), boxY + 50 + 1, 17);
        }
        g.setFont(4);
        int activeIdx;
        int topIdx;
        int bottomIdx;
        if (activeTab == 0) {
            activeIdx = 0;
            topIdx = 1;
            bottomIdx = 2;
        } else if (activeTab == 1) {
            activeIdx = 1;
            topIdx = 0;
            bottomIdx = 2;
        } else {
            activeIdx = 2;
            topIdx = 0;
            bottomIdx = 1;
        }
        g.drawString(TextTable.get(headerIds[topIdx]), boxLeft + (boxWidth >> 1), topY + 12, 3);
        g.drawString(TextTable.get(headerIds[bottomIdx]), boxLeft + (boxWidth >> 1), bottomY + 12, 3);
        g.drawString(TextTable.get(headerIds[activeIdx]), boxLeft + (boxWidth >> 1), boxY + 25, 3);
        // The right box shows the animation frame without tint, the text 110 notice while a
        // palette reload is pending, and the selected colour's label under the text 109 caption.
        int rightX = Device.getWidth() - boxLeft - boxWidth;
        GameState.drawFrame(g, rightX, boxY, boxWidth, 50);
        g.tint = 0;
        g.drawImage(1 + frameIndex, rightX + (boxWidth >> 1), boxY + 25, 3);
        g.tint = -1;
        if (screenDirty) {
            g.drawString(TextTable.get(110), rightX + (boxWidth >> 1), boxY + 1, 17);
        }
        g.setFont(4);
        int textY = boxY + 51;
        g.drawString(new StringBuffer().append(TextTable.get(109)).append(": ").toString(), rightX, textY, 20);
        g.drawString(TextTable.get(labelIds[slot]), rightX + 10, textY + layoutGap, 20);
        g.setFont(3);
        g.drawString(TextTable.get(209), (Device.getWidth() >> 1), Device.getHeight() / 40, 17);
    }

    /**
     * Only quick races (playMode 0) get this title, and rebuildMenu moves the panel down to leave
     * room for it.
     */
    private final void drawQuickRaceTitle(Painter g) {
        if (playMode == 0) {
            int y = Device.getHeight() / 40;
            g.setFont(3);
            g.drawString(TextTable.get(33), (Device.getWidth() >> 1), y, 17);
        }
    }

    /**
     * Reloads images and clears screenDirty so the copied palette shows on the next paint.
     */
    private static void reloadPalette() {
        Painter.reloadImages(0);
        Painter.invalidate(0, 0);
        screenDirty = false;
    }

    /**
     * Switches to the stored resume screen and clears the field, so it can be shown only once.
     */
    private static void showResumeScreen() {
        GameState.canvas.setScreen(GameState.resumeScreen);
        GameState.resumeScreen = null;
    }

    /**
     * Shop rows, track tabs and colour screens are handled directly. Other states store the
     * selection for their page, then follow the row's command: a non-negative command is a target
     * state and a negative one is an action below.
     */
    private void selectItem() {
        switch (currentState) {
            case 14:
                // Stores the page and row so a return from a detail state restores them. An owned
                // item opens state 15, an item that costs more than the money opens 18, and any
                // other item opens 17.
                itemIndex = Sections.shopPages[scrollOffset][selection];
                savedColumn = selection;
                savedRow = scrollOffset;
                cost = Sections.prices[Sections.shopPages[scrollOffset][selection]];
                if (GameData.owned[Sections.shopPages[scrollOffset][selection]] == 1) {
                    changeState(15);
                } else if (cost > GameData.money) {
                    changeState(18);
                } else {
                    changeState(17);
                }
                break;
            case 20:
                // The selection picks the level. savedSlot feeds the description in state 10, and
                // track and statValue come from the tables for the current variant.
                savedSlot = selection;
                if (variant == 0) {
                    track = primaryTracks[selection];
                    statValue = MainCanvas.primaryStats[selection];
                } else {
                    track = secondaryTracks[selection];
                    statValue = MainCanvas.secondaryStats[selection];
                }
                changeState(10);
                break;
            case 11:
            case 12:
            case 13:
                changeState(10);
                break;
            default:
                // Panels without a selectable row ignore select.
                if (!currentMenu.hasSelectable()) {
                    return;
                }
                switch (currentState) {
                    case 1:
                        savedPageOne = selection;
                        break;
                    case 2:
                        savedPageThree = selection;
                        break;
                    case 5:
                        savedPageTwo = selection;
                        break;
                    case 10:
                        savedPageFour = selection;
                        break;
                    default:
                        break;
                }
                int action = currentMenu.itemAt(selection).command;
                if (action >= 0) {
                    changeState(action);
                    return;
                }
                switch (action) {
                    case -12:
                        // Any error from the platform request is swallowed, and the app exits
                        // after the request either way. The same pattern is used for action -1.
                        try {
                            try {
                                Device.platformRequest(Framework.c_2);
                            } catch (Throwable ignored) {
                            }
                            Device.exit();
                            return;
                        } catch (Exception ex) {
                            return;
                        }
                    case -9:
                        // World 7 opens state 31 instead of the level screen.
                        if (GameData.world != 7) {
                            playMode = 1;
                            changeState(10);
                        } else {
                            changeState(31);
                        }
                        break;
                    case -8:
                        variant = 1;
                        playMode = 0;
                        changeState(20);
                        break;
                    case -7:
                        variant = 0;
                        playMode = 0;
                        changeState(20);
                        break;
                    // Wipes and saves the game data, then returns to the options state.
                    case -6:
                        GameData.reset();
                        GameData.save();
                        changeState(5);
                        break;
                    // Sets both audio flags together before handing over to the stored resume
                    // screen.
                    case -5:
                        GameState.audio.setMusicEnabled(false);
                        GameState.audio.effectsEnabled = false;
                        showResumeScreen();
                        break;
                    case -4:
                        GameState.audio.setMusicEnabled(true);
                        GameState.audio.effectsEnabled = true;
                        showResumeScreen();
                        break;
                    case -3:
                        GameState.canvas.setScreen(new PhaseScreen(2));
                        break;
                    case -2:
                        Device.exit();
                        break;
                    case -1:
                        try {
                            try {
                                Device.platformRequest(Framework.b_3);
                            } catch (Throwable ignored) {
                            }
                            Device.exit();
                            return;
                        } catch (Exception ex) {
                            return;
                        }
                    default:
                        break;
                }
                break;
        }
    }

    public final void onDestroy() {
    }

    /**
     * Copies one range of the chosen palette set into the live palette at the same offset and
     * leaves the rest of the palette as it was. It then marks the screen for a reload on the next
     * tick. region must index paletteRanges and set must index paletteSets.
     */
    public static void copyPaletteRange(int region, int set) {
        // Source and destination share the same start offset, so each range copies straight across
        // between matching positions.
        int start = GameState.paletteRanges[region][0];
        int length = GameState.paletteRanges[region][1];
        System.arraycopy(GameState.paletteSets[set], start, GameState.palette, start, length);
        screenDirty = true;
    }

    /**
     * Saves, copies the chosen colour into the palette range for that row (0, 1 or 2), and
     * restarts the frame timer. The sound effect is stopped and then played again, so quick
     * presses restart it.
     */
    private void pickColor(int region, int color) {
        GameData.save();
        copyPaletteRange(region, color);
        frameTicks = 0;
        if (GameState.audio.effectsEnabled && !GameState.audio.musicEnabled) {
            GameState.audio.stopEffect(12);
            GameState.audio.playEffect(12);
        }
    }

}
