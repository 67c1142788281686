package unnamed;

/**
 * Chooses the menu's exit entry; MicroEmulator, told to quit with the MIDlet, then ends this JVM. Exit code 3: it did not.
 */
public final class ExitDriver {
    public static void main(final String[] args) {
        Game.start("--quit");
        Game.toMenu();
        for (int i = 0; i < 8; i++) {
            Game.tap(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.frames(500);
        System.exit(3);
    }
}
