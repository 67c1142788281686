/*
 * Keeps the one MIDlet in a static field that getInstance returns, and owns the game screen.
 * destroyApp raises the screen's finished flag, and pausing does nothing.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The start: the first startApp builds the game screen, shows it, starts its thread and opens
 * the splash.
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet midlet;
    private GameScreen screen;

    public GameMIDlet() {
        GameMIDlet.midlet = this;
    }

    public static GameMIDlet getInstance() {
        return GameMIDlet.midlet;
    }

    protected final void startApp() {
        // startApp runs again on each resume after a pause, so this guard stops a second screen
        // and thread from being made.
        if (this.screen != null) {
            return;
        }
        this.screen = new GameScreen();
        Display.getDisplay(this).setCurrent(this.screen);
        new Thread(this.screen).start();
        this.screen.switchSceneFull(13, (byte) 3, (byte) 21);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
        if (this.screen != null) {
            this.screen.finished = true;
        }
    }
}
