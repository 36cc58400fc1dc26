package unnamed;

/**
 * Shop and results tables: the items on each shop page, their prices, and the hint shown for each
 * missed goal.
 */
public final class Sections {

    public static final int[][] shopPages = {{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9}, {10, 11, 12, 13}};
    /**
     * Prices are indexed by item id, one for each of the 14 ids on the pages.
     */
    public static final int[] prices = {100, 150, 200, 250, 300, 150, 200, 250, 300, 400, 250, 350, 450, 600};
    public static String[] goalHints;

    // The text table is loaded at start, before any run can end.
    public static void load() {
        // The hint for missed goal n is goalHints[n]; text ids outside the table give empty hints.
        goalHints = new String[] {TextTable.get(169), TextTable.get(170), TextTable.get(171)};
    }
}
