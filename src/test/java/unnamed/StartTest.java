/*
 * Checks the start-up order from splash through sound prompt and title to the menu, and the menu
 * highlight with its scrolling text. Also covers an unpaid charge printing its fee text and going
 * back to the menu, and the exit entry ending the program. The exit entry is run in a separate JVM
 * because it ends the process it runs in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartTest {
    @Test
    public void startUpGoesFromSplashThroughSoundPromptAndTitleToTheMenu() {
        Game.start();
        final String seen = Game.startStates.toString();
        final int splash = Game.startStates.indexOf(3);
        final int prompt = Game.startStates.indexOf(9);
        final int title = Game.startStates.indexOf(14);
        // indexOf gives -1 for a missing state, so this also requires each state to appear, in
        // this order.
        assertTrue(seen, splash >= 0 && splash < prompt && prompt < title && title < Game.startStates.indexOf(5));
    }

    @Test
    public void menuHighlightWalksTheNineEntriesAndChangesTheText() {
        Game.toMenu();
        final GameScreen screen = Game.screen;
        // Entries 0 to 8: each DOWN moves the highlight by one.
        for (int i = 1; i <= 8; i++) {
            Game.tap(Game.DOWN);
            assertEquals(i, screen.menuIndex);
            // the marquee starts over at the right edge with the entry's own text
            assertEquals(240, screen.scrollX);
            assertEquals(GameScreen.font.stringWidth(screen.menuTexts[i]), screen.scrollWidth);
        }
        Game.tap(Game.DOWN);
        // DOWN on the last entry stays there; the menu does not wrap.
        assertEquals(8, screen.menuIndex);
        Game.tap(Game.UP);
        assertEquals(7, screen.menuIndex);
        assertEquals(GameScreen.font.stringWidth(screen.menuTexts[7]), screen.scrollWidth);
    }

    @Test
    public void unpaidModePrintsTheFeeAndReturnsToTheMenu() {
        Game.toMenu();
        // A payment handler that answers every charge as unpaid.
        Game.screen.smsHandler = new SmsPayment(null, Game.screen, "sms", 240, 320);
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Capture the console, where the handler prints the fee text.
        System.setOut(new PrintStream(printed, true));
        try {
            Game.press(Game.FIRE);
            Game.until("the payment screen", () -> GameScreen.state != 5, 50);
            Game.at(5);
        }
        finally {
            // Restore the console even if the wait fails.
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("\u8d44\u8d39\u63d0\u793a"));
        // The unpaid charge does not put the battle into state 1.
        assertNotEquals(1, Game.battle().state);
    }

    /**
     * Menu entry 8 ends the MIDlet and so MicroEmulator's JVM: in a process of its own.
     */
    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        // Same JVM binary and class path, headless, with all output sent to
        // target/exit-driver.log.
        final Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), ExitDriver.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/exit-driver.log")).start();
        // waitFor returns false if the driver is still alive after 60 seconds.
        assertTrue("still running", process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }
}
