/*
 * End-to-end tests of a match's flow through the headless harness: character select, locked slots
 * and payment, KO and rounds, story, survival, practice, the trial, and leaving through the soft
 * keys. winRound and loseRound settle a round with one swing by setting the loser's health to 1.
 * The tests then wait on GameScreen.state, the battle state and flags such as ending,
 * transitioning and phase. Scores come back from BattleScene and GameScreen.rankings.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MatchTest {
    private static BattleScene battle() {
        return Game.battle();
    }

    /**
     * The player knocks the opponent out with one swing.
     */
    private static void winRound() {
        Game.dummy();
        Game.face(40);
        Game.enemy().health = 1;
        Game.press(Game.FIRE);
        Game.until("KO", () -> battle().ending, 20);
    }

    /**
     * The opponent knocks the player out with one swing.
     */
    private static void loseRound() {
        Game.dummy();
        Game.face(40);
        Game.player().health = 1;
        // dummy stops the opponent choosing moves, so its swing is started directly with state 2.
        Game.enemy().setState(2);
        Game.until("KO", () -> battle().ending, 20);
    }

    @Test
    public void characterSelectMovesRollsConfirmsAndGoesBack() {
        Game.select(2);
        // Cursor trace as a grid two columns wide: RIGHT 0 to 1, DOWN 1 to 3, LEFT 3 to 2, UP 2 to
        // 0, DOWN 0 to 2, DOWN 2 to 4, RIGHT 4 to 5.
        final int[] keys = { Game.RIGHT, Game.DOWN, Game.LEFT, Game.UP, Game.DOWN, Game.DOWN, Game.RIGHT };
        final int[] cursor = { 1, 3, 2, 0, 2, 4, 5 };
        for (int i = 0; i < keys.length; i++) {
            Game.tap(keys[i]);
            assertEquals(cursor[i], battle().cursor);
        }
        // rollPos changes from one frame to the next without keys.
        final int rolled = battle().rollPos;
        Game.frame();
        assertNotEquals(rolled, battle().rollPos);
        // confirming takes the character shown when the key came
        final int shown = battle().rollPos;
        Game.tap(Game.FIRE);
        // The confirmed character is cursorMap of the rollPos shown when FIRE came.
        assertEquals(BattleScene.cursorMap[shown], battle().selectedA);
        Game.until("versus screen", () -> GameScreen.state == 19, 100);
        Game.awaitFight();
        Game.toMenu();
        Game.select(2);
        // SOFT_RIGHT leaves character select for the mode menu, state 5.
        Game.press(Game.SOFT_RIGHT);
        Game.at(5);
    }

    @Test
    public void lockedSlotAsksForTheChargeAndPaidUnlocksBoth() {
        Game.select(2);
        // Both saved flags are cleared, so moving DOWN from slot 4 reaches the locked row and asks
        // for the charge.
        battle().setSaved(0, 0);
        battle().setSaved(1, 0);
        Game.screen.smsHandler = new SmsPayment(null, Game.screen, "sms", 240, 320);
        battle().cursor = 4;
        Game.tap(Game.DOWN);
        // With this SmsPayment the game ends back in the menu and flag 0 stays 0.
        Game.at(5);
        assertEquals(0, battle().getSaved(0));

        // select installs PaidSms again, so the same move lands on slot 6 and sets both flags,
        // with the RankStore record "sanguosave" holding 1 at index 1.
        Game.select(2);
        battle().cursor = 4;
        Game.tap(Game.DOWN);
        assertEquals(6, battle().cursor);
        assertArrayEquals(new int[] { 1, 1 }, new int[] { battle().getSaved(0), battle().getSaved(1) });
        assertEquals(1, new RankStore("sanguosave").read()[1]);
        Game.press(Game.FIRE);
        Game.awaitFight();
        assertEquals(BattleScene.cursorMap[6], battle().selectedA);
        // Both flags are put back to the 0 set at the start.
        battle().setSaved(0, 0);
        battle().setSaved(1, 0);
    }

    @Test
    public void koShowsTheResultCountsTheWinAndPlaysTheNextRound() {
        Game.fight(2, 0);
        final Fighter player = Game.player();
        winRound();
        // Phase 1 is the result picture, with outcome 0 for the player's win; the win is counted
        // only later.
        Game.until("result picture", () -> battle().phase == 1, 60);
        assertEquals(0, battle().outcome);
        Game.until("win counted", () -> battle().progress.playerWins == 1, 20);
        Game.awaitFight();
        assertEquals(1, battle().progress.round);
        // The next round keeps the same Fighter object and gives the enemy 100 health again.
        assertSame(player, Game.player());
        assertEquals(100, Game.enemy().health);
    }

    @Test
    public void bestOfThreeThenCharacterSelectAndPracticeHasNoKo() {
        Game.fight(2, 0);
        // Mode 2: win, loss, win ends the match 2 to 1 and returns to character select.
        winRound();
        Game.awaitFight();
        loseRound();
        Game.awaitFight();
        assertEquals(1, battle().progress.enemyWins);
        winRound();
        Game.until("character select", () -> GameScreen.state == 2 && battle().state == 1, 300);

        // Practice, mode 3: charges are refilled to maxCharges within a frame and health comes
        // back over 40 frames.
        Game.fight(3, 0);
        Game.dummy();
        final Fighter player = Game.player();
        player.chargeCount = 0;
        player.health = 40;
        Game.frame();
        assertEquals("charges stay full", player.maxCharges, player.chargeCount);
        Game.frames(40);
        assertTrue("health comes back", player.health > 40);
        Game.face(40);
        Game.enemy().health = 1;
        Game.press(Game.FIRE);
        Game.until("hit", () -> Game.enemy().health <= 0, 10);
        Game.frames(60);
        // An enemy at 0 health in practice does not start the round's ending.
        assertFalse(battle().ending);
    }

    @Test
    public void storyMeetsEveryOtherCharacterOnceThenTheEndingAndTheRanking() {
        // The player's own character is skipped; each other opponent comes in index order and is
        // beaten in two rounds.
        Game.fight(0, 0);
        final int player = battle().selectedA;
        for (int opponent = 0; opponent < 7; opponent++) {
            if (opponent == player) {
                continue;
            }
            Game.awaitFight();
            assertEquals(opponent, battle().selectedB);
            final int score = battle().score;
            final int kills = battle().kills;
            winRound();
            Game.awaitFight();
            winRound();
            if (opponent < 6) {
                // Below opponent 6 the versus screen (state 19) follows with one more kill.
                Game.until("next opponent", () -> GameScreen.state == 19, 300);
                assertEquals(kills + 1, battle().kills);
                // two hits, the first round's win, the match's win
                assertEquals(score + 100 + 2000 + 100 + 2000, battle().score);
            }
        }
        // After the last match comes the ending picture (state 16); FIRE leads to the ranking,
        // state 20, which has to list the final score.
        Game.until("ending picture", () -> GameScreen.state == 16 && Game.screen.frameCountdown == 0, 300);
        final int score = battle().score;
        Game.press(Game.FIRE);
        Game.at(20);
        assertTrue(ranks(0, score));
    }

    /**
     * Each ranking entry takes three ints with the score at offset 1; true when any entry holds
     * score.
     */
    private static boolean ranks(final int table, final int score) {
        final int[] rankings = Game.screen.rankings[table];
        for (int i = 1; i < rankings.length; i += 3) {
            if (rankings[i] == score) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void survivalCarriesHealthOverAndALossEndsInTheRankingOrPaysToGoOn() {
        // Survival, mode 1: after a win, health 50 is 70 at the next opponent and stageIndex is 2.
        Game.fight(1, 0);
        Game.player().health = 50;
        winRound();
        Game.awaitFight();
        assertEquals(70, Game.player().health);
        assertEquals(2, battle().progress.stageIndex);

        final int opponent = battle().selectedB;
        loseRound();
        Game.awaitFight();
        // The PaidSms from select pays to go on, so the lost opponent comes again.
        assertEquals("paid: the same opponent again", opponent, battle().selectedB);

        // Without payment a loss leads to the credits (battle state 9), then timer 2 and the
        // ranking, which has to hold the score raised by 1.
        Game.screen.smsHandler = new SmsPayment(null, Game.screen, "sms", 240, 320);
        final int score = battle().score + 1;
        battle().score = score;
        loseRound();
        Game.until("credits", () -> battle().state == 9, 300);
        Game.until("game over", () -> battle().timer == 2, 300);
        Game.at(20);
        assertTrue(ranks(1, score));
    }

    @Test
    public void trialStartsFromTheIdleTitleAndEndsInTheMenu() {
        Game.toMenu();
        GameScreen.soundOn = true;
        Game.screen.audio.playTrack();
        TestAudio.calls.clear();
        // The scene switch from the menu reaches the trial, state 23, in mode 4 with character 0,
        // and the audio gets a single stop.
        Game.screen.switchSceneFull(6, (byte) 14, (byte) 21);
        Game.until("trial", () -> GameScreen.state == 23, 300);
        Game.awaitFight();
        assertEquals("the trial is silent", List.of("stop"), TestAudio.calls);
        assertEquals(4, battle().mode);
        assertEquals(0, battle().selectedA);
        Game.dummy();
        Game.face(40);
        // With a charge at 40 px the banner is shown and the shadow is visible because the grab
        // reaches; at 150 px the shadow is hidden.
        Game.player().chargeCount = 1;
        Game.frame();
        assertTrue(Game.screen.bannerShown);
        assertFalse("the grab would reach", Game.player().shadow.hidden);
        Game.face(150);
        assertTrue(Game.player().shadow.hidden);
        winRound();
        Game.at(5);
        GameScreen.soundOn = false;
        // Back in the menu, the last audio call is start.
        assertEquals("the music is back in the menu", "start", TestAudio.calls.get(TestAudio.calls.size() - 1));
    }

    @Test
    public void leavingInTheFadeAfterAWonMatchLeavesTheNextRunAtItsFirstOpponent() {
        Game.fight(0, 0);
        // One win is already counted, so this KO wins the match; leaving during the fade through
        // SOFT_LEFT, DOWN and FIRE still starts the next story run at stageIndex 1.
        battle().progress.playerWins = 1;
        winRound();
        Game.until("fade", () -> battle().transitioning, 100);
        Game.tap(Game.SOFT_LEFT);
        Game.tap(Game.DOWN);
        Game.press(Game.FIRE);
        Game.at(5);
        Game.fight(0, 0);
        Game.frames(20);
        assertEquals(1, battle().progress.stageIndex);
    }

    @Test
    public void softKeysOpenTheOptionListAndPause() {
        Game.fight(2, 0);
        // SOFT_LEFT opens the option list (battle state 2) and FIRE continues; SOFT_RIGHT switches
        // the screen to state 6 and back to 2.
        Game.tap(Game.SOFT_LEFT);
        assertEquals(2, battle().state);
        Game.tap(Game.FIRE);
        assertEquals("continue", 0, battle().state);
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(6, GameScreen.state);
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(2, GameScreen.state);
        // SOFT_LEFT, DOWN and FIRE leave for the menu and deactivate the player.
        Game.tap(Game.SOFT_LEFT);
        Game.tap(Game.DOWN);
        Game.press(Game.FIRE);
        Game.at(5);
        assertFalse(Game.player().active);
    }
}
