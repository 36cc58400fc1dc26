/*
 * Plays indexed sounds through the MIDP media API from a table read by load, which maps each sound
 * index to a player slot and each slot to resource data and a MIME type; load must run first,
 * since every array is null before it. Players are created lazily, realized and prefetched, then
 * reused after stopping. Each start first stops the sound in currentPlaying, so one tracked sound
 * plays at a time. The instance created by load is the PlayerListener that stops a finished
 * one-shot sound, and the methods touching shared state hold the class lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    /**
     * Sound index to player slot; the table lets several sounds share one slot.
     */
    private static short[] playerIndexes;
    private static short[] mimeIndexes;
    private static int[] dataOffsets;
    private static Player[] players;
    /**
     * Per sound, when playMusic last started it; compared with minInterval.
     */
    private static long[] lastStartTimes;
    private static short soundCount;
    private static boolean muted = false;
    private static boolean effectsMuted = false;
    private static int musicVolume = 60;
    private static int effectVolume = 60;
    /**
     * Volume used at the last restart of each mode, -1 until then; a different volume forces a
     * restart.
     */
    private static int effectLevel = -1;
    private static int musicLevel = -1;
    private static int lastPlayed = -1;
    /**
     * lastPlayed is set on every startPlayback call, currentPlaying only when a player is started;
     * clearCurrent resets both.
     */
    private static int currentPlaying = -1;
    private static boolean[] loopingFlags;
    private static byte[] playModes;
    private static SoundPlayer instance;
    private static final String[] mimeTypes = {
        "audio/x-wav",
        "audio/basic",
        "audio/mpeg",
        "audio/midi",
        "audio/x-tone-seq",
        "audio/amr",
        "audio/x-smaf",
        "audio/qcelp",
        "audio/x-pmd"
    };
    /**
     * Milliseconds that must pass before playMusic restarts the same sound; at 0 the clock only
     * has to move on.
     */
    public static int minInterval = 0;

    private SoundPlayer() {
        instance = this;
    }

    public static void setMusicVolume(int volume) {
        musicVolume = volume;
    }

    public static void playMusic(int index, boolean looping) {
        long now = System.currentTimeMillis();
        // Example: minInterval 500 and a start at 10000 ms ignore a call at 10400, since 10500 is
        // not below 10400.
        if (lastStartTimes[index] + minInterval < now) {
            lastStartTimes[index] = now;
            startPlayback(index, looping, muted, MODE_MUSIC, false, musicVolume);
        }
    }

    public static void stopSound(int index) {
        stopPlayer(index, true);
    }

    public static void stopAll() {
        for (int i = 0; i < soundCount; i++) {
            stopPlayer(i, true);
        }
    }

    public static void setEffectVolume(int volume) {
        effectVolume = volume;
    }

    public static void playEffect(int index, boolean looping) {
        startPlayback(index, looping, effectsMuted, MODE_EFFECT, false, effectVolume);
    }

    /**
     * True only for the last sound played, with a live player that is looping or still STARTED.
     */
    private static synchronized boolean isReady(int index) {
        if (index < 0) return false;
        int p = playerIndexes[index];
        if (players[p] == null) return false;
        if (lastPlayed != index) return false;
        // A finished one-shot sound is not "ready" and will be restarted.
        if (!loopingFlags[index] && players[p].getState() != Player.STARTED) return false;
        return true;
    }

    public static synchronized void prefetch(int index) {
        createPlayer(index);
        try {
            // Prefetch failures are ignored; startPlayback still tries to start the player.
            players[playerIndexes[index]].prefetch();
        } catch (Exception e) { }
    }

    /**
     * Closes and drops the slot's player; for a slot shared by several sounds, the later calls
     * find it null and return.
     */
    private static synchronized void release(int index) {
        int p = playerIndexes[index];
        clearCurrent(index);
        if (players[p] == null) return;
        try {
            players[p].removePlayerListener(instance);
            players[p].close();
        } catch (Exception e) { }
        players[p] = null;
    }

    public static void load(DataInputStream stream) throws IOException {
        // Layout: unsigned short sound count, one signed short slot per sound, unsigned short slot
        // count, then per slot an unsigned short data offset and an unsigned byte MIME index.
        soundCount = (short) stream.readUnsignedShort();
        playerIndexes = new short[soundCount];
        lastStartTimes = new long[soundCount];
        for (int i = 0; i < soundCount; i++) {
            playerIndexes[i] = stream.readShort();
            lastStartTimes[i] = 0L;
        }
        int sources = stream.readUnsignedShort();
        dataOffsets = new int[sources];
        mimeIndexes = new short[sources];
        for (int i = 0; i < sources; i++) {
            dataOffsets[i] = stream.readUnsignedShort();
            mimeIndexes[i] = (short) stream.readUnsignedByte();
        }
        players = new Player[sources];
        playModes = new byte[soundCount];
        loopingFlags = new boolean[soundCount];
        // The constructor stores itself in instance, the listener every started player receives.
        new SoundPlayer();
    }

    public static void prefetchSingle() {
        if (players.length == 1) {
            prefetch(0);
        }
    }

    public static void releaseAll() {
        for (int i = 0; i < soundCount; i++) {
            release(i);
        }
    }

    public static void resetAll() {
        stopAll();
    }

    public void playerUpdate(Player player, String event, Object data) {
        // Only an endOfMedia for the current player of a non-looping sound stops it, which clears
        // currentPlaying. The class lock is the one the static methods hold on the same state.
        synchronized (SoundPlayer.class) {
            if (currentPlaying < 0) return;
            if (!event.equals("endOfMedia")) return;
            int p = playerIndexes[currentPlaying];
            if (player != players[p]) return;
            if (loopingFlags[currentPlaying]) return;
            stopPlayer(currentPlaying, true);
        }
    }

    // (Re)starts the sound unless it is already playing with the same loop, mode and volume.
    private static synchronized void startPlayback(int index, boolean looping, boolean silent, byte mode, boolean force, int volume) {
        // Restarts unless silent, when forced, when the sound is not ready, or when it is current
        // but its loop flag, mode or that mode's volume differs. Example: with looping music 3
        // playing at volume 60, setMusicVolume(80) then playMusic(3, true) restarts it once
        // minInterval has passed, while the same call at 60 leaves it playing.
        if (!silent && (force || !isReady(index)
                || currentPlaying == index && (loopingFlags[currentPlaying] != looping
                        || playModes[currentPlaying] != mode
                        || mode == MODE_EFFECT && effectLevel != volume
                        || mode == MODE_MUSIC && musicLevel != volume))) {
            if (mode == MODE_EFFECT) {
                effectLevel = volume;
            } else if (mode == MODE_MUSIC) {
                musicLevel = volume;
            }
            stopPlayer(currentPlaying, true);
            prefetch(index);
            int p = playerIndexes[index];
            try {
                // A loop count of -1 repeats forever; 1 plays once.
                players[p].setLoopCount(looping ? -1 : 1);
                players[p].addPlayerListener(instance);
                currentPlaying = index;
                players[p].start();
            } catch (Exception e) { }
        }
        // Stored even when nothing restarts, so the next isReady check and comparison see the
        // latest request.
        loopingFlags[index] = looping;
        playModes[index] = mode;
        lastPlayed = index;
    }

    /**
     * Stops and rewinds to 0 but keeps the player open for reuse; each call has its own try so a
     * failing stop does not skip the rewind.
     */
    private static synchronized void stopPlayer(int index, boolean clearCurrent) {
        if (index < 0) return;
        if (clearCurrent) clearCurrent(index);
        int p = getPlayerIndex(index);
        try {
            if (players[p] != null) {
                try {
                    players[p].removePlayerListener(instance);
                    players[p].stop();
                } catch (Exception e) { }
                try {
                    players[p].setMediaTime(0L);
                } catch (Exception e) { }
            }
        } catch (Exception e) { }
    }

    private static final void createPlayer(int index) {
        int p = getPlayerIndex(index);
        // MicroEmulator closes a MIDI player at its end, so a closed one is built again.
        if (players[p] != null && players[p].getState() != Player.CLOSED) return;
        // Builds the player from the resource bytes at the slot's offset with its MIME type and
        // realizes it; errors are swallowed.
        try {
            players[p] = Manager.createPlayer(
                    new ByteArrayInputStream(Resources.readResource(dataOffsets[p])),
                    mimeTypes[mimeIndexes[p]]);
            players[p].realize();
        } catch (Exception e) { }
    }

    private static final void clearCurrent(int index) {
        // Only the current sound resets the markers, so stopping another index leaves them.
        if (currentPlaying == index) {
            lastPlayed = -1;
            currentPlaying = -1;
        }
    }

    private static final int getPlayerIndex(int index) {
        if (index < 0) return -1;
        return playerIndexes[index];
    }

    /**
     * Stored in playModes to tell music and effects apart when deciding on a restart.
     */
    private static final byte MODE_EFFECT = 2;
    private static final byte MODE_MUSIC = 1;
}
