/*
 * Gates SoundPlayer behind the music and effects switches and remembers the last music track
 * started in playingIndex, so resumePlayback can restart it after stopPlayback; stopAll and
 * disabling music forget it.
 */
package unnamed;

public final class SoundController {

    /**
     * -1 means no track to resume.
     */
    private int playingIndex = -1;

    public static void prefetch(int index) {
        SoundPlayer.prefetch(index);
    }

    public boolean effectsEnabled = false;
    public boolean musicEnabled = false;
    public int selectedIndex = -1;

    // Keeps the remembered track, so resumePlayback can restart it.
    public void stopPlayback() {
        SoundPlayer.stopAll();
    }

    public void playTrack(int index) {
        if (!musicEnabled) return;
        if (index < 0) return;
        SoundPlayer.playMusic(index, true);
        playingIndex = index;
    }

    public void stopAll() {
        SoundPlayer.stopAll();
        playingIndex = -1;
    }

    public void setMusicEnabled(boolean enabled) {
        if (!enabled) stopAll();
        musicEnabled = enabled;
    }

    public void playEffect(int index) {
        if (!effectsEnabled) return;
        if (index < 0) return;
        // Records the effect index; stopEffect resets it to -1.
        selectedIndex = index;
        SoundPlayer.playEffect(index, false);
    }

    public void stopEffect(int index) {
        if (index < 0) return;
        selectedIndex = -1;
        SoundPlayer.stopSound(index);
    }

    public void resumePlayback() {
        if (playingIndex >= 0) {
            playTrack(playingIndex);
        }
    }
}
