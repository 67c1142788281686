/*
 * Checks that battles cycle through the three stages, that fighters and camera start around the
 * stage centre, and that the camera follows a walk to the world's left edge while keeping both
 * fighters in the 240-pixel view. It also checks that a grab at that edge keeps the held fighter
 * in view. Positions are fixed point with 10 fraction bits, so shifting right by 10 gives pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {
    /**
     * World width of each stage, in pixels.
     */
    private static final int[] WIDTHS = { 480, 560, 480 };

    @Test
    public void battlesTakeTheStagesInTurnAndStartCentred() {
        for (int i = 0; i < 3; i++) {
            final int before = Game.battle().backgroundIndex;
            Game.fight(2, 0);
            // Each fight takes the next stage, wrapping after the third.
            final int stage = (before + 1) % 3;
            assertEquals(stage, Game.battle().backgroundIndex);
            assertEquals(WIDTHS[stage], ResourceBank.worldWidth);
            // the opening does not move them: the fighters stand where placeUnits put them
            assertEquals(WIDTHS[stage] / 2 - 50, Game.player().posX >> 10);
            assertEquals(WIDTHS[stage] / 2 + 50, Game.enemy().posX >> 10);
            assertEquals(ResourceBank.groundY, Game.player().posY >> 10);
            assertEquals(ResourceBank.groundY, Game.enemy().posY >> 10);
            assertEquals(WIDTHS[stage] / 2 - 120, ResourceBank.camera.getLeft());
        }
    }

    @Test
    public void cameraFollowsToTheWorldEdgeAndKeepsBothOnScreen() {
        Game.fight(2, 0);
        Game.dummy();
        final Fighter player = Game.player();
        final Fighter enemy = Game.enemy();
        final int start = ResourceBank.camera.getLeft();
        // Holding LEFT keeps the player walking for as long as the frames run.
        Game.screen.keyPressed(Game.LEFT);
        Game.frames(100);
        final int left = ResourceBank.camera.getLeft();
        assertTrue(left < start);
        // on screen, give or take the one walking step made after the frame was drawn
        assertTrue((player.posX >> 10) - (player.width >> 1) >= left - 5);
        assertTrue((enemy.posX >> 10) + (enemy.width >> 1) <= left + 240);
        // the opponent walks left too
        enemy.velX = -5120;
        enemy.setState(1);
        Game.frames(200);
        Game.screen.keyReleased(Game.LEFT);
        // At the world edge the camera stops at 0, and the player stops with its left edge at x 0.
        assertEquals(0, ResourceBank.camera.getLeft());
        assertEquals(player.width >> 1, player.posX >> 10);
    }

    @Test
    public void grabKeepsTheHeldFighterInsideTheView() {
        Game.fight(2, 0);
        Game.dummy();
        final Fighter player = Game.player();
        final Fighter enemy = Game.enemy();
        Game.screen.keyPressed(Game.LEFT);
        // Long enough to walk to the left edge of the world.
        Game.frames(230);
        Game.screen.keyReleased(Game.LEFT);
        Game.frame();
        // the opponent behind the player, at the world's left edge
        enemy.posX = (enemy.width >> 1) << 10;
        player.posX = enemy.posX + (20 << 10);
        // chargeCount 1 and key 48 start the grab that ends in enemy state 23.
        player.chargeCount = 1;
        Game.frame();
        Game.press(48);
        Game.until("grabbed", () -> enemy.state == 23, 20);
        assertEquals(-1, player.facing);
        // The held fighter, plus the player's half width, stays at or right of the camera's left
        // edge.
        assertTrue((enemy.posX >> 10) - (player.width >> 1) >= ResourceBank.camera.getLeft());
    }
}
