package unnamed;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's headless mode, then owns its clock: the game's
 * own loop is stopped and each frame() is one pass of the loop (GameScreen.render into an
 * offscreen image). Keys go in through GameScreen.keyPressed/keyReleased.
 */
final class Game {
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    // the states the start-up passed through, in order
    static final List<Integer> startStates = new ArrayList<>();
    static GameScreen screen;
    private static Image image;
    private static Graphics graphics;

    static GameScreen start(final String... options) {
        if (screen != null) {
            return screen;
        }
        final List<String> args = new ArrayList<>(List.of("--rms", "memory", "--appclassloader", "system"));
        args.addAll(List.of(options));
        args.add("Game.GameMIDlet");
        Headless.main(args.toArray(new String[0]));
        for (int i = 0; i < 500 && GameScreen.getInstance() == null; i++) {
            pause(20);
        }
        screen = GameScreen.getInstance();
        screen.finished = true;
        pause(300);
        image = Image.createImage(240, 320);
        graphics = image.getGraphics();
        record(9, 200);
        press(SOFT_RIGHT);
        record(14, 200);
        press(FIRE);
        record(5, 200);
        return screen;
    }

    private static void record(final int state, final int frames) {
        until("state " + state, () -> {
            if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != GameScreen.state) {
                startStates.add((int) GameScreen.state);
            }
            return GameScreen.state == state && screen.frameCountdown == 0;
        }, frames);
    }

    static void frame() {
        screen.render(screen.createContext(graphics), graphics);
        // loader threads run between frames
        pause(2);
    }

    static void frames(final int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static void until(final String what, final BooleanSupplier done, final int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            frame();
        }
        if (!done.getAsBoolean()) {
            fail("not reached in " + maxFrames + " frames: " + what + " (state " + GameScreen.state + ", battle " + battle().state + ")");
        }
    }

    /**
     * In the state, once the frames that drop keys after a scene switch have passed.
     */
    static void at(final int state) {
        until("state " + state, () -> GameScreen.state == state && screen.frameCountdown == 0, 300);
    }

    /**
     * The last frame's colour at a screen pixel, as 0xRRGGBB.
     */
    static int pixel(final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void press(final int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    /**
     * A key pressed and released, then one frame.
     */
    static void tap(final int key) {
        press(key);
        frame();
    }

    static BattleScene battle() {
        return screen.battle;
    }

    static Fighter player() {
        return battle().fighters[0];
    }

    static Fighter enemy() {
        return battle().fighters[1];
    }

    /**
     * Back to the mode menu the way the battle's option list does it.
     */
    static void toMenu() {
        start();
        if (player() != null && player().active) {
            battle().finishRound();
        }
        // no battle screen (character select, option list, credits) left open
        battle().state = 0;
        screen.openModeMenu(0);
        at(5);
    }

    /**
     * From the mode menu, paid: the menu entry for the mode, then its character select.
     */
    static void select(final int mode) {
        toMenu();
        screen.smsHandler = new PaidSms(screen);
        for (int i = 0; i < mode; i++) {
            tap(DOWN);
        }
        press(FIRE);
        until("character select", () -> GameScreen.state == 2 && battle().state == 1 && screen.frameCountdown == 0, 300);
    }

    /**
     * The character at cursor slot, confirmed, then the fight once its opening has passed.
     */
    static void fight(final int mode, final int slot) {
        select(mode);
        battle().cursor = slot;
        press(FIRE);
        awaitFight();
    }

    static void awaitFight() {
        until("fight", () -> GameScreen.state == 2 && battle().state == 0 && player() != null && player().active && !battle().starting && !battle().ending, 600);
    }

    /**
     * The opponent stops choosing moves: it only reacts.
     */
    static void dummy() {
        enemy().stunned = true;
    }

    /**
     * Both fighters on the ground, idle, the opponent dx pixels in front of the player.
     */
    static void face(final int dx) {
        player().posX = (ResourceBank.worldWidth / 2) << 10;
        enemy().posX = player().posX + (dx << 10);
        player().posY = enemy().posY = ResourceBank.groundY << 10;
        player().setState(0);
        enemy().setState(0);
        frame();
    }

    static void pause(final int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
