package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The background music, /music.wav looped. Media errors are printed and the game goes on
 * silent.
 */
public final class Sound {
    private Player player;

    /**
     * Plays the track when GameScreen.soundOn is set and stops it otherwise. Starting a playing
     * track does nothing.
     */
    public final void playTrack() {
        if (!GameScreen.soundOn) {
            this.stopTrack();
            return;
        }
        try {
            if (this.player == null) {
                this.player = Manager.createPlayer(Sound.class.getResourceAsStream("/music.wav"), "audio/x-wav");
                this.player.setLoopCount(-1);
            }
            this.player.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void stopTrack() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // GameScreen state 22 has no entry, so render and update are never called.
    public final void render(final FrameContext frameContext, final Graphics graphics) {
    }

    public final void update() {
    }
}
