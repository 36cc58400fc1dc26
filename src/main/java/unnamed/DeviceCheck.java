package unnamed;

public final class DeviceCheck {

    /**
     * Tracks 1 to 3 are the quick-race B tracks (Settings.secondaryTracks) and belong to variant 1;
     * every other track is variant 0.
     */
    public static int variantOf(int track) {
        return (track >= FIRST_VARIANT_ONE && track <= LAST_VARIANT_ONE) ? 1 : 0;
    }

    /**
     * The bounds are inclusive.
     */
    private static final int FIRST_VARIANT_ONE = 1;
    private static final int LAST_VARIANT_ONE = 3;
}
