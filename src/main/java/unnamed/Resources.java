package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Resources {

    /**
     * Reads the entry at this byte offset of the sound bank: an int length, then that many bytes.
     */
    public static byte[] readResource(int offset) throws IOException {
        // The bank is opened afresh on every call, so offset always counts from its first byte.
        DataInputStream in = new DataInputStream(Resources.class.getResourceAsStream(BANK));
        try {
            in.skipBytes(offset);
            // The length is a signed int, and a negative one cannot size an array.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
        } finally {
            in.close();
        }
    }

    /** The sound bank: the table SoundPlayer.load reads, then the entries. */
    static final String BANK = "/sounds.bin";
}
