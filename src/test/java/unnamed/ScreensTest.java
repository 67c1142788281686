/*
 * Drives the game screen through the Game helper and checks the ranking tabs, the survival
 * ranking, the difficulty setting, the help and about panels, help opened from the battle options,
 * the saved flags and the sound prompt. Each test reaches a screen by going to the menu, tapping
 * DOWN and FIRE, then waiting with Game.at for a state number. Ranking tables and flags sit in
 * RankStore stores that outlive each test, and difficulty and soundOn are statics. So the tests
 * that change them put back what they found, in a finally block for the statics.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class ScreensTest {
    /**
     * Five rows of three ints in descending score order, matched whenever a store was empty before
     * the ranking opened. The survival test shows each row is selectedA, score, kills.
     */
    private static final int[] DEFAULT_RANKS = { 6, 5000, 5, 0, 4000, 4, 1, 3000, 3, 2, 2000, 2, 3, 1000, 1 };

    @Test
    public void rankingShowsTheStoredTablesOnTwoWrappingTabsAndReturnsToItsEntry() {
        // Snapshot the tables before opening, because opening writes any missing table into its
        // store, as the loop below checks.
        Game.toMenu();
        final int[][] before = new int[3][];
        for (int i = 0; i < 3; i++) {
            before[i] = stored(GameScreen.rankFileNames[i]);
        }
        // Menu entry 4, the fifth from the top.
        open(4);
        Game.at(20);
        final GameScreen screen = Game.screen;
        for (int i = 0; i < 3; i++) {
            // An empty store reads as null here, and the screen then shows and saves the defaults.
            final int[] table = before[i] != null ? before[i] : DEFAULT_RANKS;
            assertArrayEquals(table, screen.rankings[i]);
            assertArrayEquals(table, stored(GameScreen.rankFileNames[i]));
        }
        // From tab 0, RIGHT gives 1 and RIGHT again wraps to 0. LEFT from 0 wraps to 1, and LEFT
        // again gives 0.
        final int[] keys = { Game.RIGHT, Game.RIGHT, Game.LEFT, Game.LEFT };
        final int[] tabs = { 1, 0, 1, 0 };
        for (int i = 0; i < keys.length; i++) {
            Game.press(keys[i]);
            // Two frames give the screen time to handle the key before rankTab is read.
            Game.frames(2);
            assertEquals(tabs[i], screen.rankTab);
        }
        Game.press(Game.SOFT_RIGHT);
        Game.at(5);
        // Leaving with SOFT_RIGHT keeps the entry that opened the ranking highlighted.
        assertEquals(4, screen.menuIndex);
    }

    @Test
    public void survivalScoreGoesOnTheSecondTabBehindEqualScoresAndIsKeptInTheStore() {
        Game.toMenu();
        final int[] before = stored("survive");
        // A known table whose third row scores 300, equal to the score about to be entered.
        store("survive", new int[] { 0, 500, 5, 1, 400, 4, 2, 300, 3, 3, 200, 2, 4, 100, 1 });
        final BattleScene battle = Game.battle();
        // Mode 1 puts the result on tab 1, the survival table.
        battle.mode = 1;
        battle.selectedA = 5;
        battle.score = 300;
        battle.kills = 9;
        Game.screen.openRanking();
        Game.at(20);
        // The new row 5, 300, 9 comes after the existing 300 row rather than before it. The last
        // row 4, 100, 1 falls off, so the table stays at five rows.
        final int[] table = { 0, 500, 5, 1, 400, 4, 2, 300, 3, 5, 300, 9, 3, 200, 2 };
        assertArrayEquals(table, Game.screen.rankings[1]);
        assertArrayEquals(table, stored("survive"));
        // 199 is below the lowest remaining score of 200, so nothing is inserted and the store is
        // unchanged.
        battle.score = 199;
        Game.screen.openRanking();
        Game.at(20);
        assertArrayEquals("below every row", table, stored("survive"));
        // Put back the earlier table, or the defaults, so the other tests see the usual store.
        store("survive", before != null ? before : DEFAULT_RANKS);
    }

    @Test
    public void settingsLeftAndRightMoveTheDifficultyWithinLowToHigh() {
        Game.toMenu();
        open(5);
        Game.at(15);
        // Start in the middle so both limits get hit.
        BattleScene.difficulty = 2;
        try {
            final int[] keys = { Game.LEFT, Game.LEFT, Game.LEFT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT };
            // LEFT from 2 gives 1, then 0, and stays at 0. RIGHT climbs to 2 and stays there, and
            // a final LEFT gives 1.
            final int[] levels = { 1, 0, 0, 1, 2, 2, 1 };
            for (int i = 0; i < keys.length; i++) {
                Game.press(keys[i]);
                Game.frames(2);
                assertEquals(levels[i], BattleScene.difficulty);
                // The orange name on screen must follow the stored value.
                assertEquals(levels[i], highlightedDifficulty());
            }
            Game.press(Game.SOFT_RIGHT);
            Game.at(5);
            assertEquals(5, Game.screen.menuIndex);
        }
        finally {
            // The static outlives this test, so reset it to 1 even when an assertion fails.
            BattleScene.difficulty = 1;
        }
    }

    @Test
    public void helpAndAboutShowTheirTextWrappedScrollWithinItAndReturnToTheirEntry() throws Exception {
        // Entry 0 of the info text is the help page and entry 1 is the about page, opened by menu
        // entries 6 and 7 in states 7 and 8.
        final String[] info = TextLoader.loadLines("/info");
        for (int page = 0; page < 2; page++) {
            Game.toMenu();
            open(6 + page);
            Game.at(7 + page);
            final InfoPanel panel = Game.screen.infoPanel;
            final String[] lines = (String[]) field(panel, "lines");
            // Wrapping only splits the text: joining the lines gives the text back with its
            // newlines dropped.
            assertEquals(info[page].replace("\n", ""), String.join("", lines));
            for (final String line : lines) {
                assertTrue(line, GameScreen.font.stringWidth(line) <= 224);
            }
            // Rows that fit are 250 divided by the line height plus 2. For example, a 16-pixel
            // font gives 13 rows, so 20 lines give a last top line of 7.
            final int last = Math.max(0, lines.length - 250 / (GameScreen.font.getHeight() + 2));
            assertEquals("help scrolls, about fits", page == 0, last > 0);
            for (int i = 1; i <= lines.length; i++) {
                Game.tap(Game.DOWN);
                // Each DOWN moves the top line by one until it reaches last, then it stops.
                assertEquals(Math.min(i, last), field(panel, "topLine"));
            }
            for (int i = 1; i <= lines.length; i++) {
                Game.tap(Game.UP);
                // Each UP moves back from last and stops at 0.
                assertEquals(Math.max(0, last - i), field(panel, "topLine"));
            }
            Game.press(Game.SOFT_RIGHT);
            Game.at(5);
            assertEquals(6 + page, Game.screen.menuIndex);
        }
    }

    @Test
    public void helpFromTheBattleOptionsReturnsToTheOptionsWithTheFightStillThere() {
        Game.fight(2, 0);
        // SOFT_LEFT opens the battle options, which is battle state 2.
        Game.press(Game.SOFT_LEFT);
        assertEquals(2, Game.battle().state);
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        // The third option opens help, in screen state 7.
        Game.tap(Game.FIRE);
        Game.at(7);
        // Back out of help: the screen is again in state 2, and the fight keeps its options state
        // and its active player.
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(2, GameScreen.state);
        assertEquals(2, Game.battle().state);
        assertTrue(Game.player().active);
        Game.tap(Game.UP);
        Game.tap(Game.UP);
        // The first option resumes the fight.
        Game.tap(Game.FIRE);
        assertEquals("resumed", 0, Game.battle().state);
    }

    @Test
    public void firstStartStoresTheDefaultFlagsAndSetSavedKeepsOne() {
        Game.toMenu();
        // the game keeps this store open: it must not be closed here
        final int[] flags = new RankStore("sanguosave").read();
        // Four flags. On first start, flag 2 is 1 and flag 3 is 0.
        assertEquals(4, flags.length);
        assertEquals(1, flags[2]);
        assertEquals(0, flags[3]);
        Game.battle().setSaved(3, 7);
        // A fresh store reads back what setSaved wrote; the flag is then set back to 0.
        assertEquals(7, new RankStore("sanguosave").read()[3]);
        Game.battle().setSaved(3, 0);
    }

    @Test
    public void soundPromptOnPlaysTheTrackOffKeepsItSilentAndBothGoToTheTitle() {
        Game.toMenu();
        try {
            for (final boolean on : new boolean[] { true, false }) {
                TestAudio.calls.clear();
                // the title gives way to the trial after a while: that wait starts afresh
                Game.screen.introFrames = 30;
                // State 9 is the sound prompt, as StartTest's start-up order shows.
                GameScreen.state = 9;
                Game.tap(on ? Game.SOFT_LEFT : Game.SOFT_RIGHT);
                assertEquals(on, GameScreen.soundOn);
                // SOFT_LEFT turns sound on and loops the track without end, so the calls are loop
                // -1 then start. SOFT_RIGHT only stops it.
                assertEquals(on ? List.of("loop -1", "start") : List.of("stop"), TestAudio.calls);
                // Either way the title comes next, and FIRE leads to the menu for the next round.
                Game.at(14);
                Game.press(Game.FIRE);
                Game.at(5);
            }
        }
        finally {
            // Sound stays off for the other tests even if an assertion fails.
            GameScreen.soundOn = false;
        }
    }

    /**
     * Counts entries from the top, where the highlight stands after Game.toMenu.
     */
    private static void open(final int entry) {
        for (int i = 0; i < entry; i++) {
            Game.tap(Game.DOWN);
        }
        Game.tap(Game.FIRE);
    }

    // the name drawn in the chosen orange; text is antialiased, so any clearly red pixel counts
    private static int highlightedDifficulty() {
        // Each difficulty name is one column, one character wide plus a 10-pixel gap, starting at
        // x 80. For example, a 12-pixel character gives a step of 22, so a red pixel at x 105
        // means column 1.
        final int step = GameScreen.font.charWidth('\u6c49') + 10;
        for (int x = 80; x < 80 + 3 * step; x++) {
            for (int y = 128; y < 132 + GameScreen.font.getHeight(); y++) {
                final int rgb = Game.pixel(x, y);
                // Red exceeding green by more than 0x40 marks the chosen colour. White and grey
                // text never does.
                if ((rgb >> 16) - (rgb >> 8 & 0xFF) > 0x40) {
                    return (x - 80) / step;
                }
            }
        }
        // Nothing highlighted.
        return -1;
    }

    private static int[] stored(final String name) {
        final RankStore store = new RankStore(name);
        // Null when the store holds nothing yet.
        final int[] values = store.read();
        store.close();
        return values;
    }

    /**
     * Overwrites the whole table and closes the store, so the next read sees it.
     */
    private static void store(final String name, final int[] values) {
        final RankStore store = new RankStore(name);
        store.write(values);
        store.close();
    }

    /**
     * Reads private fields of InfoPanel, such as lines and topLine, which the screen does not
     * expose.
     */
    private static Object field(final Object object, final String name) throws ReflectiveOperationException {
        final Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
