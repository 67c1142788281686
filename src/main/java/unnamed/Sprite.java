package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawn, animated object. Positions and velocities are fixed point with 10 fraction bits, and
 * an anchor is a battle sprite's feet. Sprites taken from the battle pool draw relative to the
 * camera; the others (menu parts, the title) draw at their screen position.
 */
public class Sprite {
    // fixed point added to velY each update while in the air
    static final int GRAVITY = 3000;

    public boolean active;
    public int priority;
    public int type;
    public int category;
    public int state;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int facing = 1;
    public boolean mirrored;
    public boolean onGround;
    public boolean knockedDown;
    public int recoverTimer;
    public int impact;
    public int width;
    public int height;
    public int offsetY;
    public int hitStop;
    public boolean intangible;
    public boolean attackActive;
    public int hitCombo;
    public int slot;
    public int frame;
    public boolean animDone;
    boolean looping;
    private boolean pooled;
    private Image[] sheets;
    private AnimationLoader animation;
    private int animationIndex = -1;
    private int tick;
    private int loops;

    /**
     * ids index SpriteManager.resourcePaths: the images become the sheets in order, and the one
     * .anim holds the animations. Animation 0 starts once, without looping.
     */
    public final boolean loadResources(final int[] ids) {
        final Image[] sheets = new Image[ids.length - 1];
        int sheetCount = 0;
        for (int i = 0; i < ids.length; ++i) {
            final Object resource = SpriteManager.getResource(ids[i]);
            if (resource == null) {
                return false;
            }
            if (resource instanceof AnimationLoader) {
                this.animation = (AnimationLoader) resource;
            }
            else {
                sheets[sheetCount++] = (Image) resource;
            }
        }
        this.sheets = sheets;
        this.setAnimation(0, false, true);
        return this.animation != null;
    }

    public final void activate() {
        this.active = true;
        this.pooled = true;
    }

    public void reset() {
        this.velX = 0;
        this.velY = 0;
        this.onGround = false;
        this.hitCombo = 0;
        this.state = 0;
        this.setFacing(1);
        this.setAnimation(0, true, true);
        this.attackActive = false;
    }

    /**
     * Back to the pool, without its images.
     */
    public final void release() {
        this.active = false;
        this.sheets = null;
        this.animation = null;
    }

    public void setState(final int state) {
        this.state = state;
    }

    public int getDamage() {
        return 0;
    }

    /**
     * restart false keeps an animation that is already playing; every new frame re-arms the
     * attack.
     */
    public final void setAnimation(final int index, final boolean looping, final boolean restart) {
        this.looping = looping;
        if (this.animation == null || index == this.animationIndex && !restart) {
            return;
        }
        this.animationIndex = index;
        this.frame = 0;
        this.tick = 0;
        this.loops = 0;
        this.animDone = false;
        this.startFrame();
    }

    public void applyAction(final int action, final boolean looping, final boolean restart) {
        this.setAnimation(action, looping, restart);
    }

    /**
     * animDone is set once the last frame has run out; a looping animation then starts over, any
     * other stays on its last frame.
     */
    public final void updateAnimation() {
        if (this.animation == null || this.animDone && !this.looping) {
            return;
        }
        final int[] ticks = this.animation.ticks[this.animationIndex];
        if (++this.tick < ticks[this.frame]) {
            return;
        }
        this.tick = 0;
        if (this.frame < ticks.length - 1) {
            ++this.frame;
        }
        else {
            ++this.loops;
            this.animDone = true;
            if (!this.looping) {
                return;
            }
            this.frame = 0;
        }
        this.startFrame();
    }

    // the animation's step is one of the file's frames
    private int shownFrame() {
        return this.animation.frames[this.animationIndex][this.frame];
    }

    private void startFrame() {
        final int[] box = this.animation.boxes[this.shownFrame()];
        this.width = box[6] - box[4];
        this.height = box[7] - box[5];
        this.attackActive = true;
    }

    public final int getLoopCount() {
        return this.loops;
    }

    /**
     * Moves by the velocity; in the air gravity pulls down until the feet reach the ground line.
     * The sprite stays inside the world.
     */
    public final void updateMotion() {
        this.posX += this.velX;
        this.posY += this.velY;
        if (this.posY >= ResourceBank.groundY << 10) {
            this.posY = ResourceBank.groundY << 10;
            this.velY = 0;
            this.onGround = true;
        }
        else {
            this.velY += GRAVITY;
            this.onGround = false;
        }
        if ((this.posX >> 10) < this.width >> 1) {
            this.posX = (this.width >> 1) << 10;
        }
        else if ((this.posX >> 10) > ResourceBank.worldWidth - (this.width >> 1)) {
            this.posX = ResourceBank.worldWidth - (this.width >> 1) << 10;
        }
    }

    public void update() {
        this.updateAnimation();
        this.updateMotion();
    }

    /**
     * Runs after update for every pooled sprite; effects leave the pool here.
     */
    public void updateFrame() {
    }

    public final void setFacing(final int facing) {
        this.facing = facing;
        this.mirrored = facing == -1;
    }

    public final void push(final int dx, final int dy, final int velX, final int velY) {
        this.posX += dx;
        this.posY += dy;
        this.velX = velX;
        this.velY = velY;
    }

    /**
     * Pixels between the body and the view's left (true) or right edge.
     */
    public final int wallDistance(final boolean left) {
        final int x = (this.posX >> 10) - ResourceBank.camera.getLeft();
        return left ? x - (this.width >> 1) : 240 - x - (this.width >> 1);
    }

    /**
     * A move started on the ground starts without vertical speed.
     */
    public final void prepareMove() {
        if (this.onGround) {
            this.velY = 0;
        }
    }

    public final void resetPose() {
        this.velX = 0;
        this.velY = 0;
        this.onGround = true;
        this.hitCombo = 0;
        this.attackActive = false;
    }

    /**
     * The attack box of the current frame; edge 0 left, 1 top, 2 right, 3 bottom.
     */
    public final int attackBox(final int edge, final boolean mirrored) {
        return this.box(0, edge, mirrored);
    }

    /**
     * The body box of the current frame.
     */
    public final int bodyBox(final int edge, final boolean mirrored) {
        return this.box(4, edge, mirrored);
    }

    private int box(final int first, final int edge, final boolean mirrored) {
        if (this.animation == null) {
            return 0;
        }
        final int[] box = this.animation.boxes[this.shownFrame()];
        // mirrored, the left edge is the negated right one and the other way round
        if (mirrored && (edge & 1) == 0) {
            return -box[first + 2 - edge];
        }
        return box[first + edge];
    }

    /**
     * The opponent takes the hit once for each frame that re-armed the attack.
     */
    public final boolean checkHit() {
        return this.hit(opponentOf(this));
    }

    final boolean hit(final Fighter target) {
        if (!this.attackActive || !GameScreen.collides(this, target)) {
            return false;
        }
        this.attackActive = false;
        target.takeHit(this);
        return true;
    }

    static Fighter opponentOf(final Sprite fighter) {
        final Fighter[] fighters = GameScreen.getInstance().battle.fighters;
        return fighters[0] == fighter ? fighters[1] : fighters[0];
    }

    public void draw(final FrameContext context) {
        if (this.animation == null) {
            return;
        }
        int x = this.posX >> 10;
        int y = this.posY >> 10;
        if (this.pooled) {
            x += ResourceBank.viewX - ResourceBank.camera.getLeft();
            y += ResourceBank.viewY - ResourceBank.camera.getTop();
        }
        final int[] parts = this.animation.parts[this.shownFrame()];
        for (int i = 0; i < parts.length; i += 7) {
            final int width = parts[i + 3];
            context.drawRegion(this.sheets[parts[i]], parts[i + 1], parts[i + 2], width, parts[i + 4], this.mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, this.mirrored ? x - parts[i + 5] - width : x + parts[i + 5], y + parts[i + 6], Graphics.TOP | Graphics.LEFT);
        }
    }
}
