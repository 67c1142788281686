package unnamed;

/**
 * Battle effects by type: hit sparks 10 to 13, projectiles 14 to 18, guard pieces 19 to 25, the
 * fighter's controller 26 and the grab hint 27. The title picture is one too, outside the pool.
 * An effect that has played out or left the world goes inactive, which returns it to the pool.
 */
public final class EffectSprite extends Sprite {
    // fixed point a projectile flies each update
    private static final int SHOT_SPEED = 8000;

    public Fighter owner;
    public int shotMode;
    public boolean hidden;
    // a shot that is not used up by a hit strikes again on each new frame
    private boolean passThrough;
    private int damage;

    public EffectSprite() {
        this.category = 2;
    }

    /**
     * Each type plays its own animation of the file it loaded; the guard pieces use animation
     * 42 of their fighter's file.
     */
    public final void reset() {
        super.reset();
        this.owner = null;
        this.shotMode = 0;
        this.hidden = false;
        int animation = 0;
        if (this.type >= 10 && this.type <= 12) {
            animation = this.type - 10;
        }
        else if (isProjectile(this.type)) {
            animation = this.type - 14;
        }
        else if (this.type >= 19 && this.type <= 25) {
            animation = 42;
        }
        this.setAnimation(animation, isProjectile(this.type) || this.type >= 26, true);
        // the controller lies under the fighters, the rest above them
        this.priority = this.type == 26 ? -1 : 1;
    }

    public final int getDamage() {
        return this.damage;
    }

    public final void update() {
        this.updateAnimation();
        if (this.type >= 19 && this.type <= 25) {
            this.updateMotion();
        }
        else {
            this.posX += this.velX;
            this.posY += this.velY;
        }
        if (isProjectile(this.type) && this.hit(opponentOf(this.owner)) && !this.passThrough) {
            this.active = false;
        }
    }

    public final void updateFrame() {
        if (this.animDone && !this.looping || (this.posX >> 10) < 0 || (this.posX >> 10) > ResourceBank.worldWidth) {
            this.active = false;
        }
    }

    public final void draw(final FrameContext context) {
        if (!this.hidden) {
            super.draw(context);
        }
    }

    public final void attachTo(final Fighter fighter) {
        this.owner = fighter;
        this.track(fighter);
    }

    public final void track(final Fighter fighter) {
        this.posX = fighter.posX;
        this.posY = fighter.posY;
    }

    public static boolean isProjectile(final int type) {
        return type >= 14 && type <= 18;
    }

    /**
     * Fires a shot of type 14 to 18 for the owner; it deals the owner's move type at launch.
     * Returns false when the pool has no shot left.
     */
    public static boolean launch(final boolean facingLeft, final int x, final int y, final int type, final boolean passThrough, final Fighter owner, final int shotMode) {
        final EffectSprite shot = (EffectSprite) GameScreen.getInstance().battle.resources.acquire(type);
        if (shot == null) {
            return false;
        }
        shot.owner = owner;
        shot.shotMode = shotMode;
        shot.passThrough = passThrough;
        shot.damage = owner.getDamage();
        shot.posX = x;
        shot.posY = y;
        shot.setFacing(facingLeft ? -1 : 1);
        shot.velX = facingLeft ? -SHOT_SPEED : SHOT_SPEED;
        return true;
    }

    public static boolean canCastSpecial(final Fighter fighter) {
        return !hasShot(fighter);
    }

    public static boolean canCastUltimate(final Fighter fighter) {
        return !hasShot(fighter);
    }

    // one shot of a fighter's at a time
    private static boolean hasShot(final Fighter fighter) {
        final Sprite[] sprites = GameScreen.getInstance().battle.resources.acquiredSprites;
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null && sprites[i].active && isProjectile(sprites[i].type) && ((EffectSprite) sprites[i]).owner == fighter) {
                return true;
            }
        }
        return false;
    }
}
