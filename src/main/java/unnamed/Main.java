package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game's objects once, then shows the canvas and runs its loop.
 */
public final class Main extends MIDlet {

    private MainCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause; the guard builds the game and starts the loop
        // only once.
        if (canvas == null) {
            canvas = new MainCanvas();
            start(this, canvas);
            // start has already set the first screen, so the loop never ticks without one.
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        // hideNotify also stops playback through the controller; this resets the players
        // themselves.
        SoundPlayer.resetAll();
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.resetAll();
        SoundPlayer.releaseAll();
    }

    /**
     * Loads the data and the sound bank, creates the shared objects and shows the first loading
     * screen; the frame loop is started by startApp.
     */
    static void start(MIDlet midlet, MainCanvas canvas) {
        // Set before anything else, so every later step can reach the MIDlet and canvas
        // statically.
        Device.init(midlet, canvas);
        GameState.canvas = canvas;
        GameState.audio = new SoundController();
        try {
            TextTable.load();
            DataInputStream bank = new DataInputStream(Main.class.getResourceAsStream(Resources.BANK));
            try {
                SoundPlayer.load(bank);
            } finally {
                bank.close();
            }
        } catch (IOException e) {
            // A text table or sound bank that cannot be read stops startup with an unchecked
            // exception.
            throw new RuntimeException(e.toString());
        }
        SoundPlayer.prefetchSingle();
        Sections.load();
        // Saved progress is loaded before the menus and the play screen are created.
        GameData.load();
        GameState.menus = new Settings();
        GameState.playScreen = new PlayScreen();
        canvas.setScreen(new PhaseScreen(0));
    }
}
