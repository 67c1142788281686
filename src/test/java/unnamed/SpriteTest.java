/*
 * Checks sprite animation timing and attack rearming, the animation loader's refusal of bad files,
 * mirrored hit boxes for a fighter facing left, and the sprite pool. The pool test covers one
 * projectile at a time, per-type pool limits, recycling of finished effects and the 50-slot list
 * of acquired sprites. The fight tests build a battle with Game.fight, freeze the opponent with
 * Game.dummy and step frames until a condition holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class SpriteTest {
    @Test
    public void animationsPlayOnceOrLoopAndEachNewFrameRearmsTheAttack() {
        Game.start();
        // hit sparks: animation 1 is two frames of three ticks
        final EffectSprite sprite = new EffectSprite();
        assertTrue(sprite.loadResources(new int[] { 0, 10 }));
        // Played once, with the third argument starting it afresh.
        sprite.setAnimation(1, false, true);
        // Cleared so the check below shows that reaching a new frame sets it again.
        sprite.attackActive = false;
        for (int i = 0; i < 3; i++) {
            sprite.update();
        }
        // Three ticks end frame 0.
        assertEquals(1, sprite.frame);
        assertTrue(sprite.attackActive);
        for (int i = 0; i < 9; i++) {
            sprite.update();
        }
        // Twelve ticks in all cover the six-tick pass twice over. A one-shot animation still ends
        // after the first pass.
        assertTrue(sprite.animDone);
        assertEquals("played once, it stays on its last frame", 1, sprite.frame);
        assertEquals(1, sprite.getLoopCount());

        // Looping: twelve ticks are two passes of six, ending back on frame 0 with two loops
        // counted.
        sprite.setAnimation(1, true, true);
        assertFalse(sprite.animDone);
        for (int i = 0; i < 12; i++) {
            sprite.update();
        }
        assertEquals(0, sprite.frame);
        assertEquals(2, sprite.getLoopCount());
        sprite.update();
        // With false as the third argument, a call for the animation already running leaves it and
        // its loop count alone.
        sprite.setAnimation(1, true, false);
        assertEquals("a running animation goes on", 2, sprite.getLoopCount());
    }

    @Test
    public void loaderRefusesAMissingOrCutAnimation() {
        // A path with no resource and a file that ends early must both fail with IOException.
        for (final String path : new String[] { "/Animation/none.anim", "/cut.anim" }) {
            try {
                new AnimationLoader().load(path);
                fail(path);
            }
            catch (IOException expected) {
            }
        }
    }

    @Test
    public void facingLeftStrikesTheOpponentOnTheLeft() {
        Game.fight(2, 0);
        Game.dummy();
        // Put the opponent to the left of the player.
        Game.face(-40);
        final Fighter player = Game.player();
        assertEquals(-1, player.facing);
        // Facing left mirrors the box around the fighter's position, so the front edge is the
        // negated back edge.
        assertEquals(-player.bodyBox(2, false), player.bodyBox(0, true));
        Game.press(Game.FIRE);
        Game.until("hit", () -> Game.enemy().health < 100, 10);
    }

    @Test
    public void oneShotAtATimeAndPlayedOutEffectsGoBackToThePool() {
        Game.fight(2, 1);
        Game.dummy();
        final Fighter player = Game.player();
        Game.face(200);
        // Starts the special move that fires a shot.
        Game.tap(55);
        Game.until("special over", () -> player.state == 0, 20);
        assertEquals(1, shots());
        Game.tap(55);
        // While a shot is in the air, a second request does not start the move.
        assertEquals("the first shot still flies", 0, player.state);
        Game.until("the shot hits", () -> Game.enemy().health < 100, 60);
        // Once the shot hits, it no longer counts as active.
        assertEquals(0, shots());

        final SpriteManager pool = Game.battle().resources;
        for (int i = 0; i < 10; i++) {
            // Type 13 has ten sprites, and an eleventh request finds none free.
            assertNotNull(pool.acquire(13));
        }
        assertNull(pool.acquire(13));
        // After ten frames, at least one played-out effect is back in the pool.
        Game.frames(10);
        assertNotNull(pool.acquire(13));

        // no page for a character outside this fight, and no list slot once all 50 are taken
        for (int type = 0; type < 7; type++) {
            if (type != player.type && type != Game.enemy().type) {
                assertNull(pool.acquire(type));
            }
        }
        // Take sprites of type 10 and up, moving to the next type whenever one runs dry, until no
        // list slot is empty.
        for (int type = 10; Arrays.asList(pool.acquiredSprites).contains(null); ) {
            if (pool.acquire(type) == null) {
                type++;
            }
        }
        assertNull("a sprite that no list slot holds is never drawn", pool.acquire(18));
    }

    /**
     * Counts active projectiles among the sprites held in the acquired list.
     */
    private static int shots() {
        int shots = 0;
        for (final Sprite sprite : Game.battle().resources.acquiredSprites) {
            if (sprite != null && sprite.active && EffectSprite.isProjectile(sprite.type)) {
                shots++;
            }
        }
        return shots;
    }
}
