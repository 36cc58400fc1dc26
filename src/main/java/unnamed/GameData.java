/*
 * Keeps the saved game progress in public static fields and moves them to and from one record of
 * an RMS record store. load fills the fields from the stored bytes, or falls back to new-game
 * values when nothing is stored or reading fails. save writes the fields in the same order. The
 * two methods must keep that field order in step, or a load will read values into the wrong
 * fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The saved progress, kept in one record of one record store.
 */
public final class GameData {

    /**
     * These lengths fix the record layout: 4 ints, then 14 + 8 + 8 ints, then a boolean, so (4 +
     * 30) * 4 + 1 = 137 bytes.
     */
    private static final int ITEM_COUNT = 14;
    private static final int SLOT_COUNT = 8;
    private static final int WORLD_COUNT = 8;

    public static int world;
    public static int level;
    public static int money;
    public static int points;
    public static int[] owned = new int[ITEM_COUNT];
    public static int[] upgradeTiers = new int[SLOT_COUNT];
    public static int[] progress = new int[WORLD_COUNT];
    public static boolean introSeen;

    /**
     * Reads the saved record; with none saved yet, or an unreadable one, starts a new game.
     */
    public static void load() {
        // Resetting first means the fields hold new-game values whenever no record exists yet.
        reset();
        // reset leaves introSeen alone, so it is cleared here; only a stored true brings it back.
        introSeen = false;
        try {
            // Passing true creates an empty store on the first run; its record count is then 0, so
            // the reset values stay.
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() > 0) {
                    // RMS numbers records from 1, and save writes only one record, so record 1 is
                    // the whole save; the reads below follow save's write order exactly.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(RECORD)));
                    world = in.readInt();
                    level = in.readInt();
                    money = in.readInt();
                    points = in.readInt();
                    readInts(in, owned);
                    readInts(in, upgradeTiers);
                    readInts(in, progress);
                    introSeen = in.readBoolean();
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // A read that fails partway leaves some fields overwritten, so they are all reset
            // again.
            reset();
        }
    }

    /**
     * Back to a new game's progress; introSeen is left as it is.
     */
    public static void reset() {
        world = 0;
        level = 0;
        money = START_MONEY;
        points = START_POINTS;
        for (int i = 0; i < ITEM_COUNT; i++) {
            owned[i] = 0;
        }
        for (int i = 0; i < SLOT_COUNT; i++) {
            // Every upgrade slot of a new game starts at tier 4.
            upgradeTiers[i] = TOP_TIER;
        }
        for (int i = 0; i < WORLD_COUNT; i++) {
            progress[i] = 0;
        }
    }

    /**
     * Writes everything; the intro counts as seen from the first save on.
     */
    public static void save() {
        // Set before writing so the stored record also says the intro was seen.
        introSeen = true;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(world);
            out.writeInt(level);
            out.writeInt(money);
            out.writeInt(points);
            writeInts(out, owned);
            writeInts(out, upgradeTiers);
            writeInts(out, progress);
            out.writeBoolean(introSeen);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                // Overwrite the existing record 1; on the first save addRecord creates it instead.
                if (store.getNumRecords() > 0) {
                    store.setRecord(RECORD, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // A full or missing store loses this save; the game goes on with the values in memory.
        }
    }

    /**
     * Reads exactly values.length ints, so the arrays' fixed lengths decide how many bytes each
     * section takes.
     */
    private static void readInts(DataInputStream in, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static final String STORE = "progress";
    private static final int RECORD = 1;
    private static final int TOP_TIER = 4;
    private static final int START_MONEY = 300;
    private static final int START_POINTS = 20;
}
