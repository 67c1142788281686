/*
 * Drives real fights through the headless harness in Game. Each test opens a battle with
 * Game.fight, usually stops the opponent choosing moves with Game.dummy, and places both fighters
 * with Game.face. It then feeds keypad codes and steps frames, checking fighter state numbers,
 * positions, health, meter and charges, or sampled pixels of the HUD. Waits go through Game.until,
 * which fails with the screen and battle state once its frame budget is spent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
    @Test
    public void playerWalksAndJumpsByTheKeys() {
        Game.fight(2, 0);
        Game.dummy();
        Game.face(150);
        final Fighter player = Game.player();
        int x = player.posX;
        // Holding RIGHT walks (state 1) and raises posX; one frame after release the fighter is
        // idle (state 0) again.
        Game.screen.keyPressed(Game.RIGHT);
        Game.frames(5);
        assertEquals(1, player.state);
        assertTrue(player.posX > x);
        Game.screen.keyReleased(Game.RIGHT);
        Game.frame();
        assertEquals(0, player.state);
        x = player.posX;
        Game.screen.keyPressed(Game.LEFT);
        Game.frames(5);
        Game.screen.keyReleased(Game.LEFT);
        assertTrue(player.posX < x);
        // Keys 49 and 51 jump back and forward and UP jumps straight; drift holds the expected
        // sign of the x change, so with the opponent 150 px to the right, 49 lowers posX, 51
        // raises it and UP leaves it.
        final int[] jumps = { 49, 51, Game.UP };
        final int[] drift = { -1, 1, 0 };
        for (int i = 0; i < jumps.length; i++) {
            Game.face(150);
            x = player.posX;
            Game.press(jumps[i]);
            Game.frames(3);
            assertEquals(8, player.state);
            // Three frames in, the feet are above the ground line, compared in fixed point with 10
            // fraction bits.
            assertTrue(player.posY < ResourceBank.groundY << 10);
            assertEquals(drift[i], Integer.signum(player.posX - x));
            // Each jump has to land and return to idle within 60 frames, so the next key comes
            // from the ground.
            Game.until("landed", () -> player.state == 0, 60);
        }
    }

    @Test
    public void attackChainsWhileHitsConnect() {
        Game.fight(2, 0);
        Game.dummy();
        final Fighter player = Game.player();
        final Fighter enemy = Game.enemy();
        // FIRE at 40 px runs states 2 to 5 in turn; each swing has to cost the enemy health within
        // 10 frames and end before the next tap.
        for (int state = 2; state <= 5; state++) {
            Game.face(40);
            final int health = enemy.health;
            Game.tap(Game.FIRE);
            assertEquals(state, player.state);
            Game.until("hit " + state, () -> enemy.health < health, 10);
            Game.until("swing over", () -> player.state == 0, 20);
        }
        // After the fourth swing (state 5), the next FIRE starts the chain again at 2.
        Game.face(40);
        Game.tap(Game.FIRE);
        assertEquals("the chain starts over", 2, player.state);
    }

    @Test
    public void skillSpecialUltimateAndGrabFollowTheirKeys() {
        Game.fight(2, 1);
        Game.dummy();
        final Fighter player = Game.player();
        final Fighter enemy = Game.enemy();
        Game.face(40);
        // Key 56, the same code as DOWN, tapped from idle starts the skill, state 7.
        Game.tap(56);
        assertEquals(7, player.state);
        Game.until("skill over", () -> player.state == 0, 40);

        // character 4 (slot 1) is kind 3: its special is a shot
        Game.face(150);
        final int health = enemy.health;
        // Key 55 starts the special (state 6); at 150 px the health loss comes from the shot.
        Game.tap(55);
        assertEquals(6, player.state);
        Game.until("the shot hits", () -> enemy.health < health, 40);

        // Both have to be idle again, so the enemy's reaction to the shot does not carry into the
        // next checks.
        Game.until("special over", () -> player.state == 0 && enemy.state == 0, 60);
        player.chargeCount = 0;
        // Key 57 is the ultimate and 48 the grab; without a charge neither leaves idle.
        Game.tap(57);
        Game.tap(48);
        assertEquals("no charge, no ultimate or grab", 0, player.state);

        // The ultimate (state 10) spends one charge: 2 becomes 1.
        player.chargeCount = 2;
        Game.tap(57);
        assertEquals(10, player.state);
        assertEquals(1, player.chargeCount);
        Game.until("ultimate over", () -> player.state == 0, 60);

        // The grab (state 11) spends the last charge, 1 to 0; once it reaches, the enemy is held
        // in state 23 and the player is in state 12.
        Game.face(40);
        Game.tap(48);
        assertEquals(11, player.state);
        assertEquals(0, player.chargeCount);
        Game.until("grabbed", () -> enemy.state == 23, 20);
        assertEquals(12, player.state);
    }

    @Test
    public void hitCostsItsDamageFillsBothMetersAndCountsTheCombo() {
        Game.fight(2, 0);
        Game.dummy();
        final Fighter player = Game.player();
        final Fighter enemy = Game.enemy();
        Game.face(40);
        // One hit has to turn the player's 90 into a full meter: it becomes a charge and the meter
        // drops to 0, while the enemy gains 10 from being hit.
        player.meter = 90;
        enemy.meter = 0;
        Game.press(Game.FIRE);
        Game.until("hit", () -> enemy.health < 100, 10);
        assertEquals(100 - player.getDamage(), enemy.health);
        assertEquals(10, enemy.meter);
        assertEquals("a full meter becomes a charge", 1, player.chargeCount);
        assertEquals(0, player.meter);
        assertEquals(1, player.hitCombo);
        Game.until("swing over", () -> player.state == 0, 20);
        // Only the enemy's posX is set back to 40 px ahead, without face, so the player's hitCombo
        // carries into the second hit and has to reach 2.
        enemy.posX = player.posX + (40 << 10);
        Game.press(Game.FIRE);
        Game.until("second hit", () -> player.hitCombo == 2, 10);
    }

    @Test
    public void lastHitOfTheChainThrowsAndLowHealthDropsTheGuardOnce() {
        Game.fight(2, 0);
        Game.dummy();
        final Fighter player = Game.player();
        final Fighter enemy = Game.enemy();
        Game.face(40);
        // The combo fields are set as the existing comment describes, so a single FIRE goes
        // straight to the chain's last swing, state 5.
        enemy.health = 52;
        // two hits of the chain have landed
        player.comboWindow = true;
        player.comboWindowFrames = 8;
        player.comboStep = 2;
        Game.tap(Game.FIRE);
        assertEquals(5, player.state);
        // The last swing throws: state 18 with upward velocity, and effectSpawned set.
        Game.until("thrown", () -> enemy.state == 18, 10);
        assertTrue(enemy.velY < 0);
        assertTrue(enemy.effectSpawned);
        // The spawned guard piece has to be flying up; it is switched off by hand, so the later
        // search only finds a new one.
        final Sprite piece = Game.battle().resources.acquiredSprites[findGuardPiece()];
        assertTrue(piece.active && piece.velY < 0);
        piece.active = false;
        Game.until("up again", () -> enemy.state == 0, 120);
        Game.face(40);
        Game.press(Game.FIRE);
        // A further hit brings health below 49, and no second piece appears in the same round.
        Game.until("hit", () -> enemy.health < 49, 10);
        assertEquals("one guard piece a round", -1, findGuardPiece());
    }

    /**
     * Index of the first active pooled sprite whose type lies in 19 to 25, or -1 when there is
     * none.
     */
    private static int findGuardPiece() {
        final Sprite[] sprites = Game.battle().resources.acquiredSprites;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].active && sprites[i].type >= 19 && sprites[i].type <= 25) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void opponentFightsBackOnItsOwn() {
        Game.fight(2, 0);
        // No dummy here: at difficulty 2 the opponent has to land a hit on its own within 3000
        // frames.
        BattleScene.difficulty = 2;
        Game.face(150);
        Game.until("the opponent hits", () -> Game.player().health < 100, 3000);
    }

    @Test
    public void hudShowsHealthMetersChargesAndWins() {
        Game.fight(2, 0);
        Game.dummy();
        Game.player().health = 50;
        Game.enemy().health = 100;
        Game.player().meter = 0;
        Game.enemy().meter = 50;
        Game.battle().progress.playerWins = 1;
        Game.battle().progress.enemyWins = 0;
        // frame() redraws the HUD from the values set just above.
        Game.frame();
        // health: 58 px for 100, row 3 of the bar
        assertEquals(16468764, Game.pixel(44 + 28, 20));
        // Health 50 of 100 fills 29 of the 58 px from x 44, ending at 72 = 44+28, so x 75 = 44+31
        // is unfilled.
        assertFalse(16468764 == Game.pixel(44 + 31, 20));
        // The enemy's bar is full at 100, so x 139 near its start is filled.
        assertEquals(16468764, Game.pixel(137 + 2, 20));
        // meters: 59 px for 100, the enemy's ending at 213
        assertFalse(Game.pixel(28, 308) == Game.pixel(212, 308));
        // The enemy's meter at 50 fills about half of 59 px back from 213, so x 185 has the same
        // colour as 212, and the player's empty meter at x 28 does not.
        assertEquals(Game.pixel(212, 308), Game.pixel(213 - 28, 308));
        // win icons: the player's first
        assertEquals(16286994, Game.pixel(78, 32));
        // The enemy has no win, so its first icon place differs.
        assertFalse(16286994 == Game.pixel(155, 32));
        // a charge shows its flame beside the charge digits
        final int flame = Game.pixel(5, 280);
        Game.player().chargeCount = 1;
        Game.frame();
        assertFalse(flame == Game.pixel(5, 280));
        assertEquals(flame, Game.pixel(214, 280));
    }
}
