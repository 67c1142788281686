/*
 * Unit tests of MatchProgress on its own, without the emulator. setProgress(mode, character)
 * starts a run, nextOpponent picks the next character and counts stageIndex, and matchResult reads
 * playerWins and enemyWins: -1 undecided, 0 match won, 1 lost, 2 story run over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchProgressTest {
    @Test
    public void storyTakesTheOthersInOrderAndTheRestPickAnyOther() {
        final MatchProgress progress = new MatchProgress();
        // Story (mode 0) with character 3 meets the six others in index order, skipping 3, with
        // stageIndex counting 1 to 6.
        progress.setProgress(0, 3);
        final int[] story = { 0, 1, 2, 4, 5, 6 };
        for (int i = 0; i < story.length; i++) {
            assertEquals(story[i], progress.nextOpponent());
            assertEquals(i + 1, progress.stageIndex);
        }
        // Any other mode resets stageIndex and draws at random: 300 draws for character 6 have to
        // meet each of 0 to 5 and never 6.
        progress.setProgress(1, 6);
        assertEquals(0, progress.stageIndex);
        final boolean[] met = new boolean[7];
        for (int i = 0; i < 300; i++) {
            met[progress.nextOpponent()] = true;
        }
        assertFalse(met[6]);
        for (int i = 0; i < 6; i++) {
            assertTrue("opponent " + i, met[i]);
        }
    }

    @Test
    public void matchNeedsOneWinInSurvivalAndPracticeTwoElsewhere() {
        final MatchProgress progress = new MatchProgress();
        // Modes 1 and 3 are decided by one win, modes 0 and 2 by two; only modes 0 and 1 set
        // hasEpilogue.
        for (int mode = 0; mode <= 3; mode++) {
            progress.setProgress(mode, 0);
            progress.nextOpponent();
            assertEquals(-1, progress.matchResult());
            progress.playerWins = 1;
            assertEquals(mode == 1 || mode == 3 ? 0 : -1, progress.matchResult());
            progress.playerWins = 0;
            progress.enemyWins = 1;
            assertEquals(mode == 1 || mode == 3 ? 1 : -1, progress.matchResult());
            progress.enemyWins = 2;
            assertEquals(1, progress.matchResult());
            assertEquals(mode <= 1, progress.hasEpilogue);
        }
    }

    @Test
    public void onlyTheLastStoryOpponentEndsTheRun() {
        final MatchProgress progress = new MatchProgress();
        progress.setProgress(0, 0);
        for (int i = 0; i < 6; i++) {
            progress.nextOpponent();
            progress.playerWins = 2;
            // In story a won match gives 0 until the sixth opponent, where it gives 2.
            assertEquals(i == 5 ? 2 : 0, progress.matchResult());
        }
        progress.setProgress(2, 0);
        for (int i = 0; i < 6; i++) {
            progress.nextOpponent();
        }
        progress.playerWins = 2;
        // Mode 2 does not give 2, even after six opponents.
        assertNotEquals(2, progress.matchResult());
    }
}
