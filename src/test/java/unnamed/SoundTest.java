/*
 * Exercises SoundController, taken from GameState.audio, against the SoundPlayer statics it
 * drives. Private fields are read by reflection: currentPlaying and lastPlayed hold sound indexes,
 * loopingFlags marks looping sounds, and playerIndexes maps a sound to its entry in players.
 * Playback runs on real Player objects, so waits go through poll with a timeout, and every sound
 * is stopped after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SoundTest {
    private SoundController a;

    @Before
    public void start() {
        Host.start();
        a = GameState.audio;
    }

    @After
    public void stop() {
        // Stops all sounds so a looping track can't play on into the next test.
        SoundPlayer.stopAll();
    }

    /** A track loops, stopPlayback keeps it remembered and resumePlayback restarts it. */
    @Test
    public void trackLoopsAndResumes() {
        a.musicEnabled = true;
        a.playTrack(0);
        assertEquals(0, at("currentPlaying"));
        Player p = player(0);
        // Starting may complete later, so the state is polled for up to two seconds.
        assertTrue(poll(() -> p.getState() == Player.STARTED, 2000));
        assertTrue(((boolean[]) Host.field(SoundPlayer.class, "loopingFlags"))[0]);
        a.stopPlayback();
        assertNotEquals(Player.STARTED, p.getState());
        // stopPlayback keeps playingIndex at 0, and resumePlayback restarts from that index.
        assertEquals(0, Host.field(a, "playingIndex"));
        a.resumePlayback();
        assertEquals(Player.STARTED, p.getState());
    }

    /** Music off stops the track and forgets it; nothing plays while off. */
    @Test
    public void musicOffStopsAndForgets() {
        a.musicEnabled = true;
        a.playTrack(0);
        Player p = player(0);
        a.setMusicEnabled(false);
        assertEquals(-1, Host.field(a, "playingIndex"));
        // With music off, both resume and a new track leave nothing playing.
        a.resumePlayback();
        a.playTrack(1);
        assertNotEquals(Player.STARTED, p.getState());
        assertEquals(-1, at("currentPlaying"));
        assertEquals(-1, Host.field(a, "playingIndex"));
    }

    /** An effect plays once, only while effects are on; its end clears currentPlaying and it can play again. */
    @Test
    public void effectPlaysOnce() {
        a.musicEnabled = true;
        a.playTrack(0);
        // Effects are still off here, so the track stays the current sound.
        a.playEffect(3);
        assertEquals(0, at("currentPlaying"));
        a.effectsEnabled = true;
        a.playEffect(3);
        assertEquals(3, at("currentPlaying"));
        assertFalse(((boolean[]) Host.field(SoundPlayer.class, "loopingFlags"))[3]);
        // The effect does not loop, so once it ends currentPlaying is expected to fall back to -1
        // within four seconds.
        assertTrue(poll(() -> at("currentPlaying") == -1, 4000));
        a.playEffect(3);
        assertEquals(Player.STARTED, player(3).getState());
    }

    /** A repeated identical start keeps the sound running; a changed loop flag restarts it. */
    @Test
    public void restartOnlyOnChange() throws Exception {
        a.musicEnabled = true;
        a.playTrack(2);
        Player p = player(2);
        // Media time is in microseconds: 500000 is half a second, so a restart shows as a time
        // below it.
        p.setMediaTime(500000);
        long t = p.getMediaTime();
        a.playTrack(2);
        assertSame(p, player(2));
        // The same player kept running, so its time can only have moved forward.
        assertTrue(p.getMediaTime() >= t);
        assertEquals(2, at("lastPlayed"));
        // Playing the same sound without looping changes its flag, which restarts it from the
        // start, so the time drops below t.
        SoundPlayer.playEffect(2, false);
        assertFalse(((boolean[]) Host.field(SoundPlayer.class, "loopingFlags"))[2]);
        assertEquals(Player.STARTED, p.getState());
        assertTrue(p.getMediaTime() < t);
    }

    private static int at(String name) {
        return (Integer) Host.field(SoundPlayer.class, name);
    }

    private static Player player(int i) {
        // Looks the sound index up in playerIndexes and returns the Player held at that slot.
        return ((Player[]) Host.field(SoundPlayer.class, "players"))[((short[]) Host.field(SoundPlayer.class, "playerIndexes"))[i]];
    }

    /**
     * Checks the condition every 20 ms until it holds or the deadline passes. Returns true as soon
     * as it holds, even on the first check, and false on timeout or interrupt.
     */
    private static boolean poll(BooleanSupplier b, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!b.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
