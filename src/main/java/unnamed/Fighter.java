/*
 * Runs one fighter of a two-fighter battle as a per-update state machine. update() first advances
 * timers and animation, then reads keys for the player's fighter, then hands the current state to
 * updateWithAi or updateWithoutAi, which move it on through setState. setState turns a state
 * number into an animation action through applyAction, which shifts actions 0 to 20 by 21 until
 * spawnGuardEffect has run. Incoming hits arrive in takeHit, which takes damage, fills meter and
 * rage, and then ends in a defended, knockout, rage-knockdown, ground or air reaction. Positions
 * and speeds use 1024 units per pixel, as the many shifts by 10 show.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class Fighter extends Sprite {
    /**
     * While true, this fighter reads no keys and makes no AI choices; it only runs
     * updateWithoutAi.
     */
    public boolean stunned;
    /**
     * Set when a state 11 grab lands and read by the per-kind super scripts in state 12; null when
     * the grab missed, so the scripts test it before moving the target.
     */
    public Fighter lockedTarget;
    /**
     * Updates spent lying in state 19 before getting up; the super scripts set 20 or 5 just before
     * knocking the target into state 18.
     */
    public int cooldownTimer;
    /**
     * Set by a state 12 hit before the attacker's frame 24; consumed on the next landing in state
     * 18.
     */
    public boolean sparkOnLanding;
    /**
     * Hit-stun counter for state 15; setState(15) loads 7.
     */
    public int delayTimer;
    public boolean effectSpawned = false;
    /**
     * Static, so one flag covers every fighter: while true, neither the keys nor the AI rolls run
     * for anyone.
     */
    public static boolean invulnerable = false;
    /**
     * Set by the kind 0 and kind 1 super scripts on their target so that its next landing in state
     * 18 does not set knockedDown.
     */
    public boolean skipKnockdown;
    /**
     * Kept in 0 to 100 by takeHit and restoreStatus; only updatePhase can push it past 100.
     */
    public int health;
    /**
     * Partial charge, 0 to 100; addMeter turns each full 100 into one chargeCount.
     */
    public int meter;
    /**
     * Stored charges, spent one at a time by states 10 and 11 and needed by canShadowStrike.
     */
    public int chargeCount;
    public int maxCharges = 5;
    /**
     * shieldTime and blockTime are read only through isThreatening and the AI's checks on its
     * opponent; any value above 0 counts as a threat.
     */
    public int shieldTime;
    public int blockTime;
    /**
     * Set to 1 when kinds 1 to 5 start or run their special, even if canCastSpecial then refuses.
     */
    public int wantsAttack;

    /**
     * Set to 3, or to 2 for kinds 3 and 5, whenever an ultimate starts or runs.
     */
    public int actionDelay;
    public int airHits;
    /**
     * Grows by 1500 per hit taken while in 0 to 99999 and decays by 50 per update while in 1 to
     * 10000. Above 10000 the next hit forces a knockdown, and getting up leads to state 16. State
     * 16 sets it to -1, which stops both growth and decay until setState(0) sets it back to 0.
     */
    public int rageMeter;
    /**
     * Counts updates spent in state 16; setState(16) zeroes it.
     */
    private int rageFreezeFrames;
    private int damage;  // 伤害值（对方在 takeHit 中扣除）
    /**
     * Opened by a swing in states 2 to 5 that checkHit reports as landed, and closed by setState 2
     * to 5 and by tickComboWindow.
     */
    public boolean comboWindow;
    public int comboWindowFrames;
    // 连击计数器
    public int comboStep;

    /**
     * Decides whether update reads keys and whether selectBehavior may run the AI.
     */
    public boolean playerControlled;

    public static final int[] chanceTable = {70, 150, 150};

    /**
     * Counts updates in state 14; it must pass 5 before the AI or the player may leave the state.
     */
    public int defendFrames;

    /**
     * lastDir and repeatCount let startDash refuse a reversed dash; see startDash.
     */
    public int lastDir;

    public int repeatCount;

    /**
     * walkOriginX and walkDistance are set together by startWalk and read only by isWalkDone.
     */
    public int walkOriginX;

    public int walkDistance;

    /**
     * Cleared when state 11 starts and set by the state 12 script partway through. While it is
     * false, a hit from this fighter in state 12 can neither knock out nor rage-knock-down its
     * target in takeHit.
     */
    public boolean superReady;

    /**
     * Used only in battle mode 3: phaseTimer counts updates since the last hit (takeHit zeroes
     * it), and phase 1 means health is regenerating.
     */
    public int phaseTimer;
    public int phase;
    /**
     * Receives track(this) at the end of every updateTimers call.
     */
    public EffectSprite controller;



    /**
     * Shown about 90 px above the fighter in mode 4 while canShadowStrike holds, and hidden
     * otherwise; null skips it entirely.
     */
    public EffectSprite shadow;

    /**
     * Meter grows only while charges are below maxCharges. Reaching 100 converts it into one
     * charge, and any excess is dropped: meter 90 plus 20 gives 110, which becomes meter 0 and one
     * more charge. Once charges reach 5 the meter stops growing, and the else branch caps a value
     * above 100.
     */
    private void addMeter(int amount) {
        // 计算新的气量累积
        if (chargeCount < maxCharges) {
            meter += amount;
        }

        // 当 meter 达到 100 时，气量+1，meter重置
        if (meter >= 100 && chargeCount < maxCharges ) {
            meter = 0;
            chargeCount++;
        } else if (meter > 100) {
            meter = 100;
        }
    }

    /**
     * Read by the opponent's takeHit; it holds the value chooseDamage picked for the last action
     * this fighter started.
     */
    public final int getDamage() {
        return this.damage;
    }

    /**
     * damage is what another fighter subtracts in takeHit: 10 for kind 1 action 12, 9 for
     * kinds 0 and 6 action 10, and 3 otherwise. For any kind outside 0 to 6 the previous value is
     * kept.
     */
    private void chooseDamage(int action) {

        switch (type) {
            case 1:
                switch (action) {
                    case 12:
                        damage = 10;
                        break;
                    default:
                        damage = 3;
                        break;
                }
                break;
            case 2:
                damage = 3;
                break;
            case 3:
                damage = 3;
                break;
            case 4:
                damage = 3;
                break;
            case 5:
                damage = 3;
                break;
            case 6:
                switch (action) {
                    case 10:
                        damage = 9;
                        break;
                    default:
                        damage = 3;
                        break;
                }
                break;
            case 0:
                switch (action) {
                    case 10:
                        damage = 9;
                        break;
                    default:
                        damage = 3;
                        break;
                }
                break;

        }
    }

    /**
     * Category 1 marks a fighter; takeHit casts an attacker to Fighter for category 1 and to
     * EffectSprite for category 2.
     */
    public Fighter() {
        category = 1;
    }

    

    /**
     * Example: setState(0) before the guard effect plays action 21 and after it plays action 0.
     * Actions above 20, such as 42 and 43 from states 21 and 22, pass through unshifted either
     * way.
     */
    public final void applyAction(int action, boolean looping, boolean restart) {
        // This runs before the offset is added, so damage is always chosen from the unshifted
        // action number.
        chooseDamage(action);
        // 未触发 spawnGuardEffect 前使用偏移 21 的动作组
        if (action <= 20) {
            if (!this.effectSpawned) {
                action += 21;
            }
        }
        super.applyAction(action, looping, restart);

    }

    /**
     * Clearing effectSpawned brings back the shifted action set. setState(22) plays action 43 and
     * leaves the fighter in state 22, which neither behavior handler moves on from by itself.
     */
    public final void reset() {
        super.reset();
        effectSpawned = false;
        this.setState(22);
        attackActive = false;
        knockedDown = false;
        rageMeter = 0;
    }

    /**
     * Scope 1 refills health only. Scope 0 also clears meter and charges. Any other scope does
     * nothing.
     */
    public final void restoreStatus(int scope) {
        // The scope 0 path ends with health 100 and meter and charges at 0; it leaves rageMeter,
        // combo and timers as they were.
        if (scope == 1) {
            health = 100;
            return;
        }
        if (scope != 0) {
            return;
        }
        health = 100;
        meter = 0;

        chargeCount = 0;
    }


    /**
     * Opening the combo window gives it 8 frames. tickComboWindow clears it on the first update that
     * finds the count at 0, so the flag lasts 9 updates.
     */
    private void setComboWindow(boolean value) {
        comboWindow = value;
        if (value) {
            comboWindowFrames = 8;
        }
    }

    /**
     * Runs once per update from updateTimers. comboWindowFrames is already 0 when the flag is
     * cleared, so nothing needs resetting.
     */
    private void tickComboWindow() {
        if (comboWindowFrames <= 0) {
            this.setComboWindow(false);
        } else {
            this.comboWindowFrames--;
        }
    }


    /**
     * Most states play the action with their own number, but 18 and 19 swap actions, 21 plays 42,
     * 22 plays 43 and 23 reuses 15. The side effects in each case run before the action starts.
     * The state field is written only after the switch, so a case that returns early leaves the
     * previous state in place.
     */
    public final void setState(int newState) {

        switch (newState) {
            case 1 ->  {
                this.prepareMove();
                this.applyAction(1, true, true);
            }
            case 0 -> {
                this.velX = 0;
                // State 16 leaves rageMeter at -1; returning to idle sets it back to 0 so that
                // takeHit may add rage again.
                if (this.rageMeter < 0) {
                    this.rageMeter = 0;
                }

                this.applyAction(0, true, true);

            }
            case 2 ->  {
                this.velX = 0;
                // Only a fresh state 2 zeroes the streak, so a chain always restarts from the
                // first swing.
                this.comboStep = 0;
                this.setComboWindow(false);
                this.applyAction(2, false, true);
            }
            case 3 ->  {
                this.velX = 0;
                this.setComboWindow(false);
                this.applyAction(3, false, true);
            }
            case 4 ->  {
                this.velX = 0;
                this.setComboWindow(false);
                this.applyAction(4, false, true);
            }
            case 5 ->  {
                this.velX = 0;
                this.setComboWindow(false);
                this.applyAction(5, false, true);
            }
            case 6 ->  {
                this.velX = 0;
                // Kinds 1 to 5 need canCastSpecial. On refusal the method returns before the state
                // is written, so the fighter keeps its old state with velX already set to 0. Kind
                // 0, kind 6 and any other kind skip the check.
                switch (this.type) {
                    case 1:
                        this.wantsAttack = 1;
                        if (!EffectSprite.canCastSpecial(this)) {
                            return;
                        }
                        this.applyAction(6, true, false);
                        break;
                    case 2:
                        this.wantsAttack = 1;
                        if (!EffectSprite.canCastSpecial(this)) {
                            return;
                        }
                        this.applyAction(6, true, false);
                        break;
                    case 3:
                        this.wantsAttack = 1;
                        if (!EffectSprite.canCastSpecial(this)) {
                            return;
                        }
                        this.applyAction(6, true, false);
                        break;
                    case 4:
                        this.wantsAttack = 1;
                        if (!EffectSprite.canCastSpecial(this)) {
                            return;
                        }
                        this.applyAction(6, true, false);
                        break;
                    case 5:
                        this.wantsAttack = 1;
                        if (!EffectSprite.canCastSpecial(this)) {
                            return;
                        }
                        this.applyAction(6, true, false);
                        break;
                    default:
                        this.applyAction(6, true, false);
                }
            }
            case 7 ->  {
                // Kinds 4, 5 and 6 lunge at 4000 units per update in the direction they face;
                // every other kind stands still for state 7.
                if (this.type != 4 && this.type != 5 && this.type != 6) {
                    this.velX = 0;
                } else {
                    this.velX = this.facing == -1 ? -4000 : 4000;
                }

                this.applyAction(7, true, false);
            }
            case 8 -> {
                this.prepareMove();
                this.applyAction(8, true, false);
            }
            case 9 -> {
                this.applyAction(9, true, false);
            }
            case 10 ->  {
                this.velX = 0;
                // actionDelay is set before canCastUltimate is asked, so it changes even when the
                // ultimate is refused. Kinds 3 and 5 use 2, and they are also the kinds whose
                // castUltimate launches twice, on frames 1 and 4. holdBackdrop here is matched by
                // releaseBackdrop when castUltimate sees animDone.
                switch (this.type) {
                    case 1:
                        this.actionDelay = 3;
                        if (!(EffectSprite.canCastUltimate(this))) {
                            return;
                        }

                        this.applyAction(10, true, false);
                        GameScreen.getInstance().battle.holdBackdrop(this.slot);
                        break;
                    case 2:
                        this.actionDelay = 3;
                        if (!(EffectSprite.canCastUltimate(this))) {
                            return;
                        }

                        this.applyAction(10, true, false);
                        GameScreen.getInstance().battle.holdBackdrop(this.slot);
                        break;
                    case 3:
                        this.actionDelay = 2;
                        if (!(EffectSprite.canCastUltimate(this))) {
                            return;
                        }

                        this.applyAction(10, true, false);
                        GameScreen.getInstance().battle.holdBackdrop(this.slot);
                        break;
                    case 4:
                        this.actionDelay = 3;
                        if (!(EffectSprite.canCastUltimate(this))) {
                            return;
                        }

                        this.applyAction(10, true, false);
                        GameScreen.getInstance().battle.holdBackdrop(this.slot);
                        break;
                    case 5:
                        this.actionDelay = 2;
                        if (!(EffectSprite.canCastUltimate(this))) {
                            return;
                        }

                        this.applyAction(10, true, false);
                        GameScreen.getInstance().battle.holdBackdrop(this.slot);
                        break;
                    default:
                        this.applyAction(10, true, false);
                        GameScreen.getInstance().battle.holdBackdrop(this.slot);
                        break;
                }

            }
            case 11 ->  {
                this.velX = 0;
                // Starts the grab; the state 11 handlers decide on animDone whether the grab
                // caught anyone.
                this.superReady = false;
                GameScreen.getInstance().startSlowdown(1);
                this.applyAction(11, true, false);
            }
            case 12 ->  {
                this.velX = 0;
                this.applyAction(12, true, false);
            }
            case 13 -> {
                this.applyAction(13, true, false);
            }
            case 14 -> {
                this.velX = 0;
                // Starting at 5 means the first update in state 14 already meets the defendFrames
                // > 5 test.
                this.defendFrames = 5;
                this.applyAction(14, true, true);
            }
            case 15 -> {
                this.delayTimer = 7;
                this.applyAction(15, true, false);
            }
            case 16 -> {
                // -1 keeps rageMeter out of both the decay range in updateTimers and the growth
                // range in takeHit until setState(0).
                this.rageMeter = -1;
                this.rageFreezeFrames = 0;
                this.knockedDown = false;
                this.applyAction(16, false, true);
            }
            case 17 -> {
                this.applyAction(17, true, false);
            }
            case 18 -> {
                // State 18, knocked into the air, plays action 19, while state 19, lying down,
                // plays action 18.
                this.applyAction(19, true, false);
            }
            case 19 -> {
                this.prepareMove();

                this.applyAction(18, true, false);
            }
            case 20 -> {
                this.applyAction(20, true, false);
            }
            case 21 -> {
                this.applyAction(42, true, false);
            }
            case 22 -> {
                this.applyAction(43, true, false);
            }
            case 23 ->  {
                // State 23 is being held by a grabbing opponent; it stands still in the hit-stun
                // animation until that opponent leaves state 12.
                this.velX = 0;
                this.applyAction(15, true, false);
            }

        }
        // Callers such as the KEY_NUM9 handler and chooseAiMove compare state with 10 afterwards
        // to learn whether an early return happened.
        this.state = newState;

    }

    public final void update() {

        // Timers and animation advance first, so the frame and animDone values read later in this
        // update are already this update's values.
        updateTimers();
        // Only the player's fighter reads keys. The other, when neither invulnerable nor
        // stunned, runs the random choices in updateWithAi instead.
        if (playerControlled && !invulnerable && !stunned) {
            handleKeyPresses();
            handleWalkKeys();
        }
        selectBehavior();
    }

    private void updateTimers() {
        updateAnimation();
        updateMotion();
        tickComboWindow();
        if (recoverTimer > 0) {
            recoverTimer--;
        }
        // Example: one hit leaves 1500, which decays to 0 in 30 updates. A value above 10000 never
        // decays; it waits for the next hit or for state 20 to act on it.
        if (rageMeter<=10000&&rageMeter>0){
            rageMeter -= 50;
            if (rageMeter < 0) {
                rageMeter = 0;
            }
        }
        // Mode 3 regenerates health through updatePhase and pins charges at the maximum with an
        // empty meter on every update, so charges spent there come back on the next update.
        if (GameScreen.getInstance().battle.mode == 3) {
            updatePhase();
            chargeCount = maxCharges;
            meter = 0;
        }

        controller.track(this);
    }

    private void handleKeyPresses() {
        // Reads one pressed key per update. Codes not listed below do nothing.
        int keyCode = GameScreen.popKey(0);
        switch (keyCode) {
            case Canvas.KEY_NUM1 :// left
                if (state == 0 || state == 1) {
                    repeatCount = 0;
                    this.startDash(0);
                }
                break;
            case Canvas.KEY_NUM3 :// right
                // Code 1 (up) below takes the same path; startDash(2) keeps the current velX, so it
                // jumps straight up or keeps its drift.
                if (state != 0 && state != 1) {
                } else {
                    repeatCount = 0;
                    this.startDash(1);
                }
                break;
            case 1:
                if (state != 0 && state != 1) {
                } else {
                    repeatCount = 0;
                    this.startDash(2);
                }
                break;
            // Code 2 starts the state 7 lunge attack from idle or walking.
            case 2:
                if (state == 0 || state == 1) {
                    this.setState(7);
                }
                break;
            // Raw code 5 and KEY_NUM5 both attack: from a finished chain swing, from idle or
            // walking, or as an air attack from state 8.
            case 5 :
            case Canvas.KEY_NUM5:
                if (state == 2 || state == 3 || state == 4) {
                    if (!animDone || getLoopCount() <= 2) {
                    } else {
                        // comboWindow is still true when a swing in states 2 to 5 connected within
                        // the last 8-frame window. Each connected swing advances the chain: streak
                        // 1 gives state 3, 2 gives 4, 3 gives 5, and the next press restarts at 2
                        // (setState(2) zeroes the streak).
                        if (comboWindow) {
                            comboStep++;
                        } else {
                            comboStep = 0;
                        }
                        switch(comboStep) {
                            case 1 -> {
                                this.setState(3);
                            }
                            case 2 -> {
                                this.setState(4);
                            }
                            case 3 -> {
                                this.setState(5);
                            }
                            default -> {
                                this.setState(2);
                            }
                        }
                    }
                } else if (state != 0 && state != 1) {
                } else {
                    // The same chain step applies from idle or walking. When the player's swing
                    // lands and its animation ends, updateWithoutAi returns to state 0 without
                    // closing the window, so a press within the 8 frames still reaches the next
                    // swing.
                    if (comboWindow) {
                        comboStep++;
                    } else {
                        comboStep = 0;
                    }
                    switch(comboStep) {
                        case 1 -> {
                            this.setState(3);
                        }
                        case 2 -> {
                            this.setState(4);
                        }
                        case 3 -> {
                            this.setState(5);
                        }
                        default -> {
                            this.setState(2);
                        }
                    }
                }
                // Runs after the ground branches, which state 8 never enters, so a press during a
                // jump turns it into the air attack of state 9.
                if (state == 8) {
                    this.setState(9);
                }
                break;
            case Canvas.KEY_NUM7:
                if (state == 0 || state == 1) {
                    this.setState(6);
                }
                break;
            case Canvas.KEY_NUM9:
                // A charge is spent only when the state was idle or walking and the ultimate
                // started: case 10 of setState can return early and leave the state as it was.
                if (chargeCount > 0 && (state == 0 || state == 1)) {
                    this.setState(10);
                    if (state == 10) {
                        chargeCount--;
                    }
                }
                break;
            case Canvas.KEY_NUM0:
                // setState(11) has no early return, so the charge is always spent here, even if
                // the grab later misses.
                if (chargeCount > 0 && (state == 0 || state == 1)) {
                    this.setState(11);
                    chargeCount--;
                }
                break;
        }

        // Releases are read in the same update, after the press.
        this.handleKeyRelease(GameScreen.popKey(1));
    }

    /**
     * Releasing code 3 or code 4 while walking returns to idle; any other state ignores releases.
     */
    private void handleKeyRelease(int keyCode) {
        switch(keyCode) {
            case 3 :
                if (state == 1) {
                    this.setState(0);
                }
                break;
            case 4 :
                if (state != 1) {

                } else {
                    this.setState(0);
                }
                break;
        }

    }

    /**
     * The player's fighter always takes updateWithoutAi. There each swing in states 2 to 5 returns
     * to idle when it ends, and the chain only goes on through key presses, while the AI chains 2,
     * 3, 4, 5 on its own.
     */
    private void selectBehavior() {
        // Any other fighter runs updateWithoutAi: the same state machine without the AI rolls.
        if (!playerControlled && !invulnerable && !stunned) {
            updateWithAi();
        } else {
            updateWithoutAi();
        }

    }

    private static boolean rollChance() {
        // chanceTable gives a chance per thousand for each update, indexed by BattleScene.difficulty,
        // which must be 0 to 2. Stage 0 acts about 7% of idle updates, later stages about 15%.
        return ImageLoader.random(0, 1000) < chanceTable[BattleScene.difficulty];
    }


    /**
     * Every ImageLoader.random call is a fresh roll. Near the opponent: a roll under 30 jabs
     * (state 2); then, with a charge, another roll under 30 grabs (state 11) and spends it; then a
     * roll under 50 casts the special; otherwise a roll under 50 lunges (state 7), and if that
     * fails too the fighter does nothing. Farther away: a roll under 70 moves, walking 50 px
     * forward on a further roll under 80 and otherwise dashing the way it faces. Failing that,
     * with a charge and a roll of at least 50 it tries the ultimate, else it casts the special.
     */
    private void chooseAiMove() {
        if (this.isNearOpponent()) {
            if (ImageLoader.random(0,100) < 30) {
                setState(2);
                return;
            }
             if (chargeCount > 0 && ImageLoader.random(0,100) < 30) {
                this.setState(11);
                chargeCount--;
                return;
            }
             if (ImageLoader.random(0,100) < 50) {
                this.setState(6);
            } else if (ImageLoader.random(0,100) < 50) {
                this.setState(7);
                return;
            }
        } else {
            if (ImageLoader.random(0,100) < 70) {
                if (ImageLoader.random(0,100) < 80) {
                    this.startWalk(51200);
                } else {
                    if (facing == -1) {
                        this.startDash(0);
                    } else {
                        this.startDash(1);
                    }
                }
            } else if (chargeCount > 0 && ImageLoader.random(0,100) >= 50) {
                // The charge is spent only if canCastUltimate let state 10 start.
                this.setState(10);
                if (state == 10) {
                    chargeCount--;
                }
            } else {
                this.setState(6);
            }
        }
    }

    private void updateWithAi() {
        switch (state) {
            case 0:
                // While this fighter is idle or walking, the opponent's hit counter goes back to
                // 0.
                getOpponent().hitCombo = 0;
                airHits = 0;
                faceTarget();
                if (rollChance()) {
                    if (isNearOpponent()) {
                        // Near the opponent and under threat, one roll in five raises the guard;
                        // otherwise the normal move choice runs.
                        if (getOpponent().isThreatening() && ImageLoader.random(0,100) < 20) {
                            this.setState(14);
                        } else {
                            this.chooseAiMove();
                        }
                    } else if ((getOpponent().shieldTime > 0 || getOpponent().blockTime > 0) && ImageLoader.random(0,100) < 30) {
                        if (ImageLoader.random(0,100) < 50) {
                            if (facing == -1) {
                                startDash(0);
                            } else {
                                startDash(1);
                            }
                        } else {
                            this.setState(14);
                        }
                    } else {
                        this.chooseAiMove();
                    }
                }
                break;
            case 1:
                airHits = 0;
                getOpponent().hitCombo = 0;
                faceTarget();
                // Guarding while walking uses isHoldingBack, which reads the shared key state
                // rather than an AI roll.
                if (this.getOpponent().isThreatening() && isHoldingBack()) {
                    this.setState(14);
                }

                if (rollChance() && this.getOpponent().isThreatening()) {
                    if (ImageLoader.random(0,100) < 20) {
                        this.setState(14);
                    }  else {
                        if (facing == -1) {
                            startDash(0);
                        } else {
                            startDash(1);
                        }
                    }
                } else if (isWalkDone()) {
                    if (isNearOpponent()) {
                        this.setState(0);
                    }  else if (ImageLoader.random(0,100) < 20) {
                        if (facing == -1) {
                            startDash(0);
                        } else {
                            startDash(1);
                        }
                    }  else if (ImageLoader.random(0,100) < 20) {
                        this.setState(0);
                    }
                }
                break;
            case 2:
                airHits = 0;
                getOpponent().hitCombo = 0;
                faceTarget();
                // The AI plays the whole 2, 3, 4, 5 chain on animDone whether or not each swing
                // lands; a landed swing only opens the combo window.
                if (animDone) {
                    this.setState(3);
                }

                if (checkHit()) {
                    this.setComboWindow(true);
                }
                break;
            case 3:
                faceTarget();
                if (animDone) {
                    this.setState(4);
                }

                if (checkHit()) {
                    this.setComboWindow(true);
                }
                break;
            case 4:
                faceTarget();
                if (animDone) {
                    this.setState(5);
                }

                if (checkHit()) {
                    this.setComboWindow(true);
                }
                break;
            case 5:
                faceTarget();
                if (animDone) {
                    this.setState(0);
                }

                if (checkHit()) {
                    this.setComboWindow(true);
                }
                break;
            case 6:
                this.castSpecial();
                break;
            case 7:
                checkHit();
                // checkHit runs before attackActive is cleared, so the hit test on these listed
                // frames still sees the flag as it stood at the start of the update.
                if (frame == 1 || frame == 3 || frame == 5 || frame == 7 || frame == 9 || frame == 10 || frame == 12 || frame == 14) {
                    attackActive = false;
                }
                if (animDone) {
                    this.setState(0);
                }
                break;
            case 8:
                // On frame 5 of a jump the AI turns into the air attack half the time.
                if (frame == 5 && ImageLoader.random(0,100) < 50) {
                    this.setState(9);
                }
                // A jump ends on touching ground with velY no longer negative, since negative velY
                // means rising.
                if (onGround && velY >= 0) {
                    this.setState(0);
                }
                break;
            case 9:
                checkHit();
                if (onGround && velY >= 0) {
                    this.setState(0);
                }
                break;
            case 10:
                this.castUltimate();
                break;
            case 11:
                // On animDone the grab catches the opponent only if it is within 80 px, grounded,
                // not knocked down and out of its recoverTimer. The target goes into state 23 and
                // is placed 20 px in front. State 12 follows in every case, so a missed grab still
                // plays the super with lockedTarget null.
                if (animDone) {
                    Fighter target = this.getOpponent();
                    if (Math.abs(posX - target.posX) < 81920 && target.onGround && !target.knockedDown && target.recoverTimer <= 0) {
                        this.lockedTarget = target;
                        this.lockedTarget.setState(23);
                        this.lockedTarget.posX = posX + (facing == 1 ? 20480 : -20480);
                        // 边界修正
                        if ((lockedTarget.posX >> 10) - (width >> 1) < ResourceBank.camera.getLeft()) {
                            // Because + binds tighter than <<, the pixel sum is shifted back as a
                            // whole into units; the same holds for the right edge.
                            lockedTarget.posX = ResourceBank.camera.getLeft() + (width >> 1) << 10;
                        }
                        // The visible area is taken as 240 px wide from camera.getLeft().
                        if ((lockedTarget.posX >> 10) + (width >> 1) > ResourceBank.camera.getLeft() + 240) {
                            lockedTarget.posX = ResourceBank.camera.getLeft() + 240 - (width >> 1) << 10;
                        }
                        lockedTarget.prepareMove();
                    } else {
                        this.lockedTarget = null;
                    }
                    this.setState(12);
                }
                break;
            case 12:
                checkHit();
                // Picks the frame script for the super by kind. Kind 2 shares the kind 6 script,
                // and kind 6 falling into default only reaches the break.
                switch (type) {
                    case 0:
                        this.handleOpeningMove();
                        break;
                    case 1:
                        this.handleRushMove();
                        break;
                    case 2:
                        this.handleGuardMove();
                        break;
                    case 3:
                        this.handleLeapMove();
                        break;
                    case 4:
                        this.handleThrowMove();
                        break;
                    case 5:
                        this.handleSweepMove();
                        break;
                    case 6:
                        this.handleFinisherMove();
                    default:
                        break;
                }
                break;
            case 14:
                faceTarget();
                defendFrames++;

                // setState(14) starts defendFrames at 5, so the first update already passes >
                // 5. resolveDefendedHit drops it to 0, which holds the state six updates longer
                // after each hit taken while in it.
                if (defendFrames > 5 && animDone && !getOpponent().isThreatening() && (getOpponent().shieldTime <= 0 || getOpponent().blockTime <= 0)) {
                    if (!getOpponent().isThreatening()) {

                        this.setState(0);
                    }
                }
                break;
            case 15:
                // The post-decrement compares the old value: from 7 the checks see 7, 6 and so on
                // down to 0, then -1, so the fighter returns to idle on the ninth update.
                if (delayTimer-- < 0) {
                    this.setState(0);
                }
                break;
            case 16:
                rageFreezeFrames++;
                // State 16 ends on the 31st update, since setState(16) zeroes rageFreezeFrames.
                if (rageFreezeFrames > 30) {
                    this.setState(0);
                }
                break;
            case 17:
                // A bounce ends once the fighter is on the ground and no longer rising; horizontal
                // drift stops and it lies down in state 19.
                if (velY >= 0 && onGround) {
                    velX = 0;

                    this.setState(19);
                }
                break;
            case 18:
                // The first touchdown in state 18 bounces the fighter at half its horizontal
                // speed. It lands as knockedDown unless a super has set skipKnockdown, and
                // skipKnockdown lasts for this one landing only.
                if (onGround) {
                    velX = velX >> 1;
                    velY = -14000;
                    if (sparkOnLanding) {
                        Sprite effect = GameScreen.getInstance().battle.resources.acquire(10);
                        effect.posX = posX;
                        effect.posY = posY;
                        sparkOnLanding = false;
                    }

                    this.setState(17);
                    if (!skipKnockdown) {
                        knockedDown = true;
                    } else {
                        knockedDown = false;
                    }
                    skipKnockdown = false;
                }
                break;
            case 19:
                // Lying down lasts cooldownTimer updates. With health at 0 the fighter never gets
                // up, which keeps a knocked-out fighter down.
                if (cooldownTimer > 0) {
                    cooldownTimer--;
                } else if (health > 0) {
                    // recoverTimer 3 also blocks grabs: the state 11 check needs the target's
                    // recoverTimer at 0 or below.
                    recoverTimer = 3;
                    this.setState(20);
                }
                break;
            case 20:
                if (animDone) {
                    // Rage that passed 10000 without a triggering hit leads from getting up into
                    // state 16 instead of idle.
                    if (rageMeter > 10000) {
                        knockedDown = false;
                        recoverTimer = 3;
                        this.setState(16);
                    } else {
                        knockedDown = false;
                        recoverTimer = 3;
                        this.setState(0);
                    }
                }
                break;
            case 23:
                // Held in state 23 only while the grabber stays in state 12.
                if (getOpponent().state != 12) {
                    this.setState(0);
                }
        }

    }

    /**
     * Mirrors updateWithAi without any random choices. Each swing returns to idle instead of
     * chaining, a jump never turns into an air attack by itself, and only this path updates the
     * shadow.
     */
    private void updateWithoutAi() {
        // The AI fighter never runs this method, so its shadow is never updated here.
        updateShadow();

        switch(state) {
            case 0:
                getOpponent().hitCombo = 0;

                airHits = 0;
                faceTarget();
                break;
            case 1:
                getOpponent().hitCombo = 0;
                airHits = 0;
                faceTarget();
                if (this.getOpponent().isThreatening() && isHoldingBack()) {
                    this.setState(14);
                }
                break;
            case 2:
                getOpponent().hitCombo = 0;
                airHits = 0;
                faceTarget();
                if (animDone) {
                    this.setState(0);
                }

                if (checkHit()) {
                    this.setComboWindow(true);
                }
                break;
            case 3:
                faceTarget();
                if (animDone) {
                    this.setState(0);
                }

                if (checkHit()) {
                    this.setComboWindow(true);
                }
                break;
            case 4:
                faceTarget();
                if (animDone) {
                    this.setState(0);
                }

                if (checkHit()) {
                    this.setComboWindow(true);
                }
                break;
            case 5:
                faceTarget();
                if (animDone) {
                    this.setState(0);
                }

                if (checkHit()) {
                    this.setComboWindow(true);
                }
                break;
            case 6:
                this.castSpecial();
                break;
            case 7:

                checkHit();
                if (frame == 1 || frame == 3 || frame == 5 || frame == 7 || frame == 9 || frame == 10 || frame == 12 || frame == 14) {
                    attackActive = false;
                }
                if (animDone) {
                    this.setState(0);
                }
                break;
            case 8:
                if (onGround && velY >= 0) {
                    this.setState(0);
                }
                break;
            case 9:
                checkHit();
                if (onGround && velY >= 0) {
                    this.setState(0);
                }
                break;
            case 10:
                this.castUltimate();
                break;
            case 11:
                if (animDone) {
                    Fighter target = this.getOpponent();
                    if (Math.abs(posX - target.posX) < 81920 && target.onGround && !target.knockedDown && target.recoverTimer <= 0) {
                        this.lockedTarget = target;
                        this.lockedTarget.setState(23);
                        this.lockedTarget.posX = posX + (facing == 1 ? 20480 : -20480);
                        // 边界修正
                        if ((lockedTarget.posX >> 10) - (width >> 1) < ResourceBank.camera.getLeft()) {
                            lockedTarget.posX = ResourceBank.camera.getLeft() + (width >> 1) << 10;
                        }
                        if ((lockedTarget.posX >> 10) + (width >> 1) > ResourceBank.camera.getLeft() + 240) {
                            lockedTarget.posX = ResourceBank.camera.getLeft() + 240 - (width >> 1) << 10;
                        }
                        lockedTarget.prepareMove();
                    } else {
                        this.lockedTarget = null;
                    }
                    this.setState(12);
                }
                break;
            case 12:
                checkHit();
                switch (type) {
                    case 0:
                        this.handleOpeningMove();
                        break;
                    case 1:
                        this.handleRushMove();
                        break;
                    case 2:
                        this.handleGuardMove();
                        break;
                    case 3:
                        this.handleLeapMove();
                        break;
                    case 4:
                        this.handleThrowMove();
                        break;
                    case 5:
                        this.handleSweepMove();
                        break;
                    case 6:
                        this.handleFinisherMove();
                    default:
                        break;
                }
                break;
            case 14:
                faceTarget();
                defendFrames++;

                // Unlike the AI version, animDone is checked inside, so guard lasts while the
                // opponent is threatening and the guard animation is still running.
                if (defendFrames > 5 && !getOpponent().isThreatening() && (getOpponent().shieldTime <= 0 || getOpponent().blockTime <= 0)) {
                    if (animDone && !getOpponent().isThreatening()) {
                        this.setState(0);
                    }
                }
                break;
            case 15:
                if (delayTimer-- < 0) {
                    this.setState(0);
                }
                break;
            case 16:
                rageFreezeFrames++;
                if (rageFreezeFrames > 30) {
                    this.setState(0);
                }
                break;
            case 17:
                if (velY >= 0 && onGround) {
                    velX = 0;

                    this.setState(19);
                }
                break;
            case 18:
                if (onGround) {
                    velX = velX >> 1;
                    velY = -14000;
                    if (sparkOnLanding) {
                        Sprite effect = GameScreen.getInstance().battle.resources.acquire(10);
                        effect.posX = posX;
                        effect.posY = posY;
                        sparkOnLanding = false;
                    }

                    this.setState(17);
                    if (!skipKnockdown) {
                        knockedDown = true;
                    } else {
                        knockedDown = false;
                    }
                    skipKnockdown = false;
                }
                break;
            case 19:
                if (cooldownTimer > 0) {
                    cooldownTimer--;
                } else if (health > 0) {
                    recoverTimer = 3;
                    this.setState(20);
                }
                break;
            case 20:
                if (animDone) {
                    if (rageMeter > 10000) {
                        knockedDown = false;
                        recoverTimer = 3;
                        this.setState(16);
                    } else {
                        knockedDown = false;
                        recoverTimer = 3;
                        this.setState(0);
                    }
                }
                break;
            case 23:
                if (getOpponent().state != 12) {
                    this.setState(0);
                }
        }

    }



    /**
     * Kind 0 super, driven by frame number. Frame 1 holds the backdrop and spares the target a
     * knockdown. Frame 18 lifts the target 20 px toward this fighter and 40 px up, frame 20 drives
     * it down and away, and frame 25 hops back. From frame 25 on, superReady lets this super's
     * hits knock out.
     */
    private void handleOpeningMove() {
        if (frame == 1) {
            if (lockedTarget != null) {
                lockedTarget.skipKnockdown = true;
            }
            GameScreen.getInstance().battle.holdBackdrop(this.slot);
        }

        if (frame == 6 || frame == 10 || frame == 14 || frame == 20) {
            attackActive = false;
        }


        if (frame == 18 && lockedTarget != null) {
            if (facing == 1) {
                // The grab placed the target 20 px in front, so this shift brings it back over
                // this fighter's own x unless the edge clamp moved it.
                lockedTarget.posX -= 20480;

            } else {
                lockedTarget.posX += 20480;


            }
            lockedTarget.posY -= 40960;
        }

        if (frame == 20 && lockedTarget != null) {
            // Positive velY drives the target downward. Its horizontal push goes against the
            // target's own facing, and cooldownTimer 20 keeps it down 20 updates once it lands in
            // state 19.
            lockedTarget.impact = 3000;
            lockedTarget.velY = 30000;
            if (lockedTarget.facing == 1) {
                lockedTarget.velX = -5000;
            } else {
                lockedTarget.velX = 5000;
            }
            lockedTarget.cooldownTimer = 20;
            lockedTarget.setState(18);
        }



        if (frame == 23) {
            Sprite effect = GameScreen.getInstance().battle.resources.acquire(13);
            effect.posX = posX;
            // height is in pixels, so shifting it by 10 puts the effect at head height in units.
            effect.posY = posY - (height << 10);
        }

        if (frame == 25) {
            superReady = true;
            if (facing == 1) {
                velX = 3000;
            } else {
                velX = -3000;
            }
            velY = -15000;

        }

        if (animDone) {
            // releaseBackdrop is paired with the holdBackdrop on frame 1 and is also called by takeHit
            // when the move is interrupted.
            GameScreen.getInstance().battle.releaseBackdrop(this.slot);
            this.setState(0);
            // Clears the flag in case the target never landed while the script ran.
            if (lockedTarget != null) {
                lockedTarget.skipKnockdown = false;
            }
        }

    }

    /**
     * Kind 1 super: the same lift and slam as kind 0, but on frames 3 and 4, with no cooldownTimer
     * set, so the target lies down for whatever cooldownTimer it already had. From frame 10 on,
     * every update clears attackActive and keeps superReady set.
     */
    private void handleRushMove() {
        if (frame == 1) {
            if (lockedTarget != null) {
                lockedTarget.skipKnockdown = true;
            }
            GameScreen.getInstance().battle.holdBackdrop(this.slot);
        }

        if (frame >= 10) {
            attackActive = false;
            superReady = true;
        }

        if (frame == 3&& lockedTarget != null) {
            if (facing == 1) {
                lockedTarget.posX = lockedTarget.posX - 20480;
            } else {
                lockedTarget.posX = lockedTarget.posX + 20480;
            }

            lockedTarget.posY -= 40960;
        }

        if (frame == 4&& lockedTarget != null) {
            lockedTarget.impact = 3000;
            lockedTarget.velY = 30000;
            if (lockedTarget.facing == 1) {
                lockedTarget.velX = -5000;
            } else {
                lockedTarget.velX = 5000;
            }
            lockedTarget.setState(18);
        }

        if(frame == 23) {
            Sprite effect = GameScreen.getInstance().battle.resources.acquire(13);
            effect.posX = posX;
            effect.posY = posY - (height << 10);
        }

        if (frame == 25) {
            // Marks the target again in case its landing from frame 4 already used up the earlier
            // flag.
            if (lockedTarget != null) {
                lockedTarget.skipKnockdown = true;
            }
            if (facing == 1) {
                velX = 3000;
            } else {
                velX = -3000;
            }
            velY = -15000;
        }

        if (animDone) {
            GameScreen.getInstance().battle.releaseBackdrop(this.slot);
            this.setState(0);
            if (lockedTarget != null) {
                lockedTarget.skipKnockdown = false;
            }
        }

    }

    /**
     * Kind 2 uses the kind 6 script unchanged.
     */
    private void handleGuardMove() {
        this.handleFinisherMove();
    }

    /**
     * Kind 3 super: the target is knocked away on frame 23 only if it is still held in state 23,
     * and superReady comes on frame 22, just before.
     */
    private void handleLeapMove() {
        if (frame == 1) {
            GameScreen.getInstance().battle.holdBackdrop(this.slot);
        }

        if (frame == 6 || frame == 10 || frame == 14 || frame == 16 || frame == 22) {
            attackActive = false;
        }

        if (frame == 22) {
            superReady = true;
        }

        if (frame == 23) {
            if (lockedTarget != null && lockedTarget.state == 23) {
                lockedTarget.impact = 3000;
                lockedTarget.knockAwayFrom(this);
            }
        }

        if (animDone) {
            GameScreen.getInstance().battle.releaseBackdrop(this.slot);
            this.setState(0);
        }

    }

    /**
     * Kind 4 super: on frame 18 a still-held target pops straight up with no drift and lies down
     * for 5 updates. superReady is set only when that throw happens, so if the grab missed, this
     * super can never knock out.
     */
    private void handleThrowMove() {
        if (frame == 1) {
            GameScreen.getInstance().battle.holdBackdrop(this.slot);
        }

        if (frame == 6 || frame == 10 || frame == 14 || frame == 16 || frame == 18 || frame == 20 ||frame == 22) {
            attackActive = false;
        }

        if (frame == 18 && lockedTarget != null && lockedTarget.state == 23) {
            if (lockedTarget != null) {
                lockedTarget.impact = 3000;
                lockedTarget.velY = -15000;

                lockedTarget.velX = 0;
                lockedTarget.cooldownTimer = 5;
                lockedTarget.setState(18);
            }
            superReady = true;
        }

        if (animDone) {
            GameScreen.getInstance().battle.releaseBackdrop(this.slot);
            this.setState(0);
        }

    }

    private void handleSweepMove() {
        if (frame == 1) {
            GameScreen.getInstance().battle.holdBackdrop(this.slot);
        }

        if (frame == 6 || frame == 10 || frame == 14 || frame == 16 || frame == 22) {
            attackActive = false;
        }

        // Unlike the other scripts, kind 5 pops the target on frame 16 without checking that it is
        // still in state 23.
        if (frame == 16 && lockedTarget != null) {
            lockedTarget.impact = 3000;
            lockedTarget.velY = -10000;
            lockedTarget.cooldownTimer = 5;
            lockedTarget.setState(18);
        }

        if (frame == 23) {
            Sprite effect = GameScreen.getInstance().battle.resources.acquire(13);
            if (effect != null) {
                effect.posX = posX;
                effect.posY = posY - (height << 10);
            }
        }

        if (frame == 25) {
            superReady = true;
            if (facing == 1) {
                velX = 3000;
            } else {
                velX = -3000;
            }
            velY = -15000;
        }

        if (animDone) {
            GameScreen.getInstance().battle.releaseBackdrop(this.slot);
            this.setState(0);
        }

    }

    /**
     * Used by kinds 2 and 6. superReady is set from frame 2 on, so nearly the whole super can
     * knock out. Frame 14 launches a held target up and away against its own facing.
     */
    private void handleFinisherMove() {
        if (frame == 1) {
            GameScreen.getInstance().battle.holdBackdrop(this.slot);
        }

        if (frame == 6 || frame == 2 || frame == 4|| frame == 10 || frame == 14 || frame == 16 || frame == 18 || frame == 20||frame == 22) {
            attackActive = false;
            superReady = true;
        }

        if (frame == 14 && lockedTarget != null && lockedTarget.state == 23) {
            lockedTarget.impact = 3000;
            lockedTarget.velY = -16000;
            if (lockedTarget.facing == 1) {
                lockedTarget.velX = -10000;
            } else {
                lockedTarget.velX = 10000;
            }
            lockedTarget.cooldownTimer = 5;
            lockedTarget.setState(18);
        }

        if (animDone) {
            GameScreen.getInstance().battle.releaseBackdrop(this.slot);
            this.setState(0);
        }

    }

    /**
     * Starts a walk only from idle: keyStates[2] walks left, and keyStates[3] walks right only
     * when [2] is clear, so left wins when both are held. velX is set only on entry, and
     * handleKeyRelease ends the walk.
     */
    private void handleWalkKeys() {
        GameScreen game = GameScreen.getInstance();
        if (game.keyStates[2] != 0) {
            if (state == 1) {
                // already moving left
            } else if (state == 0) {
                velX = -5120;
                this.setState(1);
            } else if (state == 1) {
                velX = -5120;
                this.setState(1);
            }
        } else if (game.keyStates[3] != 0) {
            if (state == 1) {
                // already moving right
            } else if (state == 0) {
                velX = 5120;
                this.setState(1);
            } else if (state == 1) {
                velX = 5120;
                this.setState(1);
            }
        }
    }

    /**
     * Equal x faces left.
     */
    private void faceTarget() {
        if (posX < this.getOpponent().posX) {
            setFacing(1); // face right
        } else {
            setFacing(-1); // face left
        }
    }

    /**
     * Moves the hit fighter 3 px away from the attacker's facing, or moves the attacker back
     * instead when the fighter is near a wall. room counts only from 5 up, so it is 0 or at least
     * 5. The split is therefore all or nothing: wall distance 10 gives self 3 and attacker 0,
     * while distance 4 gives room 0, self 0 and attacker 3.
     */
    private void applyKnockback(Sprite attacker) {
        velX = 0;

        // 自身离墙太近时改为把对方推开
        if (attacker.facing == -1) {
            int room = 0;
            int distance = this.wallDistance(true);
            if (distance >= 5) {
                room = distance;
            }

            int selfPush = 0;
            if (3 < room) {
                selfPush = 3;
            } else {
                selfPush = room;
            }

            int otherPush = 0;
            if (3 - room > 0) {
                otherPush = 3 - room;
            } else {
                otherPush = 0;
            }


            this.push(-selfPush << 10, 0, -2048, 0);
            if (otherPush > 0) {
                attacker.push(otherPush << 10, 0, 2048, 0);
            }
        } else {
            int room = 0;
            int distance = this.wallDistance(false);
            if (distance >= 5) {
                room = distance;
            }

            int selfPush = 0;

            if (3 < room) {
                selfPush = 3;
            } else {
                selfPush = room;
            }

            int otherPush = 0;
            if (3 - room> 0) {
                otherPush = 3 - room;
            } else {
                otherPush = 0;
            }


            this.push(selfPush << 10, 0, 2048, 0);
            if (otherPush > 0) {
                attacker.push(-otherPush << 10, 0, -2048, 0);
            }
        }


    }

    private void resolveGroundHit(Sprite attacker) {
        // Projectile hits credit the combo to the EffectSprite's owner.
        if (EffectSprite.isProjectile(attacker.type)) {
            ((EffectSprite)attacker).owner.hitCombo++;
        } else {
            attacker.hitCombo++;
        }

        Sprite effect = GameScreen.getInstance().battle.resources.acquire(10);
        effect.posX = GameScreen.focusX << 10;
        effect.posY = GameScreen.focusY << 10;
        // The impact sound is skipped for the light hits: the three ground swings 2 to 4 and the
        // air attack 9.
        if (attacker.state != 2 && attacker.state != 3 && attacker.state != 4 && attacker.state != 9) {
            GameScreen.getInstance().stage.playImpact();
        }

        // side 1 means the attacker faces right, so launches below push this fighter rightward,
        // away from it.
        byte side = 0;
        if (attacker.facing != -1) {
            side = 1;
        }

        switch (attacker.state) {
            case 2:
                // The ground swings use slowdown 5 and put the fighter into hit-stun 15. Kind 5
                // adds the star effects on the first swing, and the later swings always add them.
                GameScreen.getInstance().startSlowdown(5);
                applyKnockback(attacker);
                setState(15);
                switch (attacker.type) {
                    case 5:
                        spawnEffects();
                        break;
                }
                break;
            case 3:
                GameScreen.getInstance().startSlowdown(5);
                applyKnockback(attacker);
                spawnEffects();
                setState(15);
                break;
            case 4:
                GameScreen.getInstance().startSlowdown(5);
                applyKnockback(attacker);
                spawnEffects();
                setState(15);
                applyKnockback(attacker);
                break;
            case 5:
                GameScreen.getInstance().startSlowdown(0);
                applyKnockback(attacker);
                spawnEffects();
                // The last chain swing launches the fighter into the air (state 18) instead of
                // stunning it.
                setMotion(side != 0 ? 8000 : -8000, -20000);
                break;
            case 6:
                switch (attacker.type) {
                    case 6:
                        GameScreen.getInstance().startSlowdown(0);
                        setState(15);
                        setMotion(side != 0 ? 8000 : -8000, -20000);
                    break;
                    default:
                        GameScreen.getInstance().startSlowdown(0);
                        applyKnockback(attacker);
                        setState(15);
                        break;
                }
                break;

            case 7:
                GameScreen.getInstance().startSlowdown(0);
                applyKnockback(attacker);
                setState(15);
                spawnEffects();
                switch (attacker.type) {
                    case 4:
                        // State 15 is set first; for kind 4 after frame 10, or kind 6 after frame
                        // 5, knockAwayFrom then replaces it with a launch.
                        if (attacker.frame > 10) {
                            knockAwayFrom(attacker);
                        }
                    break;
                    case 6:
                        if (attacker.frame > 5) {
                            knockAwayFrom(attacker);
                        }
                    break;
                }
                break;
            case 9:
                GameScreen.getInstance().startSlowdown(0);
                applyKnockback(attacker);
                setState(15);
                switch (attacker.type) {
                    case 5:
                        spawnEffects();
                    break;
                }
                break;
            case 10:
                GameScreen.getInstance().startSlowdown(0);
                setState(15);
                setMotion(side != 0 ? 8000 : -8000, -20000);
                break;
            // A switch matches cases by value, so this default placed before cases 11 and 12 does
            // not catch them.
            default:
                GameScreen.getInstance().startSlowdown(0);
                applyKnockback(attacker);
                setState(15);
                break;
            case 11:
                ((Fighter)attacker).lockedTarget = this;
                setState(23);
                posX = attacker.posX + (attacker.facing != 1 ? -20480 : 20480);
                attacker.setState(12);
                break;
            case 12:
                // When the attacker is a fighter, getOpponent is the attacker itself. A super
                // whose grab missed knocks this fighter away on any hit.
                if (getOpponent().lockedTarget == null) {
                    GameScreen.getInstance().startSlowdown(0);
                    spawnEffects();
                    knockAwayFrom(attacker);
                } else {
                    // With a held target, kind 1 knocks it away and kind 6 only pushes it back,
                    // leaving it held. Other kinds pop it up after frame 23 or mark it to spark on
                    // its next landing.
                    switch (attacker.type) {
                        case 1:
                            GameScreen.getInstance().startSlowdown(0);
                            spawnEffects();
                            knockAwayFrom(attacker);
                        break;
                        case 6:
                            GameScreen.getInstance().startSlowdown(0);
                            applyKnockback(attacker);
                            spawnEffects();
                        break;
                        default:
                            GameScreen.getInstance().startSlowdown(0);
                            spawnEffects();
                            // sparkOnLanding is only consumed in state 18 on landing, where it
                            // spawns effect 10 at the fighter's feet.
                            if (attacker.frame > 23) {
                                velX = 0;
                                velY = -10000;
                                cooldownTimer = 5;
                                this.setState(17);
                            } else {
                                sparkOnLanding = true;
                                }
                        break;
                    }
                }
                break;
        }

    }

    /**
     * Every air hit ends in a launch through setMotion, so a juggled fighter stays in state 18
     * until it lands.
     */
    private void resolveAirHit(Sprite attacker) {
        if (EffectSprite.isProjectile(attacker.type)) {
            ((EffectSprite)attacker).owner.hitCombo++;
        } else {
            attacker.hitCombo++;

        }

        // airHits counts hits taken in the air. It is cleared in states 0 to 2, so six air hits
        // without touching down mark the fighter knockedDown.
        ++airHits;
        if (airHits >= 6) {
            knockedDown = true;
        }

        Sprite effect = GameScreen.getInstance().battle.resources.acquire(10);
        effect.posX = GameScreen.focusX << 10;
        effect.posY = GameScreen.focusY << 10;
        if (attacker.state != 2 && attacker.state != 3 && attacker.state != 4 && attacker.state != 9) {
            GameScreen.getInstance().stage.playImpact();
        }

        byte side = 0;
        if (attacker.facing != -1) {
            side = 1;
        }
        switch (attacker.state) {
            case 12:
                switch (attacker.type) {
                    case 5:
                        GameScreen.getInstance().startSlowdown(0);
                        applyKnockback(attacker);
                        spawnEffects();
                        // The kind 5 super launches an airborne target straight up until frame 22,
                        // and sideways after that.
                        if (attacker.frame > 22) {
                            setMotion(side != 0 ? 8000 : -8000, -20000);
                        } else {
                            setMotion(0, -20000);
                        }
                        break;
                    default:
                        GameScreen.getInstance().startSlowdown(0);
                        applyKnockback(attacker);
                        spawnEffects();
                        setMotion(side != 0 ? 8000 : -8000, -20000);
                        break;
                }
                break;
            default:
                GameScreen.getInstance().startSlowdown(0);
                applyKnockback(attacker);
                spawnEffects();
                setMotion(side != 0 ? 8000 : -8000, -20000);
                break;
        }

    }

    /**
     * Any velocity set here comes with state 18, whose handler bounces the fighter once it is
     * grounded.
     */
    private void setMotion(int xSpeed, int ySpeed) {
        this.velX = xSpeed;
        this.velY = ySpeed;
        this.setState(18);
    }

    /**
     * Kinds 1 to 5 fire one projectile on frame 1: kind 1 gives 14, kind 2 gives 18, kind 3 gives
     * 17, kind 4 gives 15 and kind 5 gives 16. These are the types takeHit sends straight to
     * ground or air resolution. The spawn point is 10000 units behind when facing left and 30000
     * ahead when facing right, 30000 up. Kind 0, kind 6 and any other kind hit in melee through
     * checkHit on every update instead.
     */
    private void castSpecial() {
        switch (type) {
            case 1:
                wantsAttack = 1;
                if (frame == 1 && EffectSprite.launch(facing == -1, posX + (facing == -1 ? -10000 : 30000), posY - 30000, 14, false, this, 0)) {
                }
                break;
            case 2:
                wantsAttack = 1;
                if (frame == 1 && EffectSprite.launch(facing == -1, posX + (facing == -1 ? -10000 : 30000), posY - 30000, 18, false, this, 0)) {
                }
                break;
            case 3:
                wantsAttack = 1;
                if (frame == 1 && EffectSprite.launch(facing == -1, posX + (facing == -1 ? -10000 : 30000), posY - 30000, 17, false, this, 0)) {
                }
                break;
            case 4:
                wantsAttack = 1;
                if (frame == 1 && EffectSprite.launch(facing == -1, posX + (facing == -1 ? -10000 : 30000), posY - 30000, 15, false, this, 0)) {
                }
                break;
            case 5:
                wantsAttack = 1;
                if (frame == 1 && EffectSprite.launch(facing == -1, posX + (facing == -1 ? -10000 : 30000), posY - 30000, 16, false, this, 0)) {
                }
                break;
            default:
                checkHit();
                break;
        }

        if (animDone) {
            this.setState(0);
        }
    }

    private void castUltimate() {
        switch (type) {
            case 1:
                actionDelay = 3;
                if (frame == 1 && EffectSprite.launch(facing == -1, posX + (facing == -1 ? -10000 : 30000), posY - 30000, 14, true, this, 1)) {
                    GameScreen.getInstance().battle.holdBackdrop(this.slot);
                }
                break;
            case 2:
                actionDelay = 3;
                if (frame == 1 && EffectSprite.launch(facing == -1, posX + (facing == -1 ? -10000 : 30000), posY - 30000, 18, true, this, 1)) {
                    GameScreen.getInstance().battle.holdBackdrop(this.slot);
                }
                break;
            case 3:
                actionDelay = 2;
                // Kinds 3 and 5 fire on frames 1 and 4, and each successful launch calls
                // holdBackdrop again; one releaseBackdrop follows on animDone.
                if (frame == 1 || frame == 4) {
                    if (EffectSprite.launch(facing == -1, posX + (facing == -1 ? -10000 : 30000), posY - 30000, 17, false, this, 1)) {
                        GameScreen.getInstance().battle.holdBackdrop(this.slot);
                    }
                }
                break;
            case 4:
                actionDelay = 3;
                if (frame == 1 && EffectSprite.launch(facing == -1, posX + (facing == -1 ? -10000 : 30000), posY - 30000, 15, true, this, 1)) {
                    GameScreen.getInstance().battle.holdBackdrop(this.slot);
                }
                break;
            case 5:
                actionDelay = 2;
                if (frame == 1 || frame == 4) {
                    if (EffectSprite.launch(facing == -1, posX + (facing == -1 ? -10000 : 30000), posY - 30000, 16, false, this, 1)) {
                        GameScreen.getInstance().battle.holdBackdrop(this.slot);
                    }
                }
                break;
            default:
                checkHit();
                break;
        }

        if (animDone) {
            GameScreen.getInstance().battle.releaseBackdrop(this.slot);
            this.setState(0);
        }

    }

    /**
     * A guarded hit (state 14) costs no health. Both sides gain 4 meter, the attacker through its
     * owner when it is a projectile.
     */
    public final void takeHit(Sprite attacker) {
        if (state == 14) {
            resolveDefendedHit(attacker);
            addMeter(4);

            if (attacker.category == 1) {
                ((Fighter) attacker).addMeter(4);
            } else if (attacker.category == 2) {
                ((EffectSprite) attacker).owner.addMeter(4);
            }
            return;
        }
        // Any unguarded hit releases this fighter's backdrop hold, which ends its own super or
        // ultimate presentation.
        GameScreen.getInstance().battle.releaseBackdrop(this.slot);

        // Damage is the attacker's current damage, as set by chooseDamage, so a projectile deals
        // whatever its own getDamage returns. Health can go negative here and is only clamped to
        // 0 after the meter gains below.
        health -= attacker.getDamage();

        // Only hits by the player's fighter, or by its projectiles, add a bonus.
        if (attacker.category == 1) {
            if (((Fighter) attacker).playerControlled) {
                GameScreen.getInstance().battle.addBonus((Fighter)attacker);
            }
        } else if (attacker.category == 2 && ((EffectSprite) attacker).owner.playerControlled) {
            GameScreen.getInstance().battle.addBonus(((EffectSprite) attacker).owner);
        }

        phaseTimer = 0;

        // The attacker gains 20 meter unless it is in a super or ultimate state, or is a
        // projectile with shotMode 1. The defender always gains 10: meter 85 becomes 95.
        if (attacker.category == 1) {
            if (attacker.state != 12 && attacker.state != 10) {
                ((Fighter)attacker).addMeter(20);
            }
        } else if (attacker.category == 2 && ((EffectSprite)attacker).shotMode != 1) {
            ((EffectSprite) attacker).owner.addMeter(20);
        }
        this.addMeter(10);
        if (health < 0) {
            health = 0;
        }

        // Example: seven hits in quick succession give 7 × 1500 = 10500, and the eighth then
        // forces a knockdown, less whatever decayed between hits.
        if (rageMeter < 100000&&rageMeter>=0) {
            rageMeter += 1500;
        }

        // The guard effect fires once, the first time health drops below 50, and from then on the
        // unshifted action set plays.
        if (health < 50 && !effectSpawned) {
            spawnGuardEffect();
        }

        boolean counts;
        // A knockout needs health 0 outside mode 3. A super hit counts only once its script has
        // set superReady; otherwise the hit falls through to the checks below.
        if (GameScreen.getInstance().battle.mode != 3 && health == 0) {
            counts = true;
            if (attacker.category == 1 && attacker.state == 12 && !((Fighter)attacker).superReady) {
                counts = false;
            }

            if (counts) {
                if (EffectSprite.isProjectile(attacker.type)) {
                    ((EffectSprite)attacker).owner.hitCombo++;
                } else {
                    attacker.hitCombo++;
                }

                Sprite koEffect = GameScreen.getInstance().battle.resources.acquire(10);
                koEffect.posX = GameScreen.focusX << 10;
                koEffect.posY = GameScreen.focusY << 10;
                GameScreen.getInstance().startSlowdown(3);
                GameScreen.getInstance().battle.triggerFlash();
                GameScreen.getInstance().battle.startResult();
                this.getOpponent().hitCombo = 0;
                if (this.getOpponent().state == 1) {
                    this.getOpponent().setState(0);
                }

                impact = 3000;
                spawnEffects();
                knockAwayFrom(attacker);
                GameScreen.getInstance().stage.playImpact();
                return;
            }
        }

        // Rage above 10000 turns any counted hit into a knockdown launch, whatever state the
        // fighter was in.
        if (rageMeter > 10000) {
            counts = true;
            if (attacker.category == 1 && attacker.state == 12 && !((Fighter)attacker).superReady) {
                counts = false;
            }

            if (counts) {
                if (EffectSprite.isProjectile(attacker.type)) {
                    ((EffectSprite)attacker).owner.hitCombo++;
                } else {
                    attacker.hitCombo++;

                }

                Sprite hitEffect = GameScreen.getInstance().battle.resources.acquire(10);
                hitEffect.posX = GameScreen.focusX << 10;
                hitEffect.posY = GameScreen.focusY << 10;
                GameScreen.getInstance().startSlowdown(0);

                impact = 3000;
                spawnEffects();
                knockAwayFrom(attacker);
                knockedDown = true;
                GameScreen.getInstance().stage.playImpact();
                return;
            }
        }

        // Projectile types 14 to 18 always get a reaction; fighter hits react only in the listed
        // states.
        if (attacker.type == 14 || attacker.type == 15 || attacker.type == 16 || attacker.type ==  17 || attacker.type == 18) {
            if (onGround) {
                resolveGroundHit(attacker);
            } else {
                resolveAirHit(attacker);
            }
            return;
        }

        // Damage has already been taken above, so a grounded hit in an unlisted state, such as
        // guard, landing, getting up or 21 and 22, costs health with no reaction.
        if (onGround) {
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 10:
                case 11:
                case 12:
                case 15:
                case 16:
                case 19:
                case 23:
                    resolveGroundHit(attacker);
            }
            return;
        }
        // In the air only jumping, air attack, super and launched states react; the rest keep
        // their motion.
        switch (state) {
        case 8:
        case 9:
        case 12:
        case 18:
            resolveAirHit(attacker);
        }
    }

    /**
     * Guarding still sparks and pushes back. Zeroing defendFrames keeps the guard raised at least
     * six more updates.
     */
    private void resolveDefendedHit(Sprite attacker) {
        Sprite effect = GameScreen.getInstance().battle.resources.acquire(10);
        effect.posX = GameScreen.focusX << 10;
        effect.posY = GameScreen.focusY << 10;
        applyKnockback(attacker);
        GameScreen.getInstance().startSlowdown(0);
        defendFrames = 0;
    }

    /**
     * Assumes a two-entry array: it returns fighters[1] whenever fighters[0] is this fighter. It
     * returns null only for an empty array, and no caller checks for null.
     */
    private Fighter getOpponent() {
        Fighter[] fighters = GameScreen.getInstance().battle.fighters;
        if (0 < fighters.length) {
            if (fighters[0] != this) {
                return fighters[0];
            }
            return fighters[1];
        }
        return null;
    }

    private void startDash(int dir) {
        // While repeatCount is 1, a dash in the other direction is ignored. handleKeyPresses resets
        // repeatCount to 0 before each call.
        if (repeatCount == 1 && lastDir != dir) {
            return;
        }
        // AI calls never reset repeatCount. After an AI dash left the count is 1, so a dash right
        // is refused until a same-way dash raises the count to 2 or a key press resets it.
        lastDir = dir;
        this.repeatCount++;
        // dir 2 keeps the current velX, so the jump goes straight up or keeps its drift.
        switch (dir) {
            case 0 -> {
                velX = -6000;
            }
            case 1 -> {
                velX = 6000;
            }
        }
        // Negative velY is upward; onGround is cleared so that state 8 does not land on its first
        // update.
        velY = -25000;
        onGround = false;
        setState(8);
    }

    /**
     * True while attacking in states 2 to 7, 9, 10 or 12, or while shieldTime or blockTime is
     * above 0.
     */
    private boolean isThreatening() {
        if (state != 2 && state != 3 && state != 4) {
            if (state != 5 && state != 6 && state != 7 && state != 9 && state != 10 && state != 12) {
                if (shieldTime > 0) {
                    return true;
                }
                if (blockTime > 0) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * True when key state 3 reads 4 while facing left, or key state 2 reads 3 while facing right,
     * that is, holding away from the direction faced.
     */
    private boolean isHoldingBack() {
        GameScreen game = GameScreen.getInstance();
        if (game.keyStates[3] == 4) {
            if (facing ==-1) {
                return true;
            }
        } else if (game.keyStates[2] == 3) {
            if (facing == -1) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Spawns effects 11 and 12 at head height, turned away from each other: one 10 px in front of
     * the fighter and one 20 px behind it.
     */
    private void spawnEffects() {
        Sprite leftStar = GameScreen.getInstance().battle.resources.acquire(11);
        Sprite rightStar = GameScreen.getInstance().battle.resources.acquire(12);

        if (facing == 1) {
            leftStar.setFacing(-1);
            leftStar.posX = posX + 10240;
            leftStar.posY = posY - (height << 10);

            rightStar.setFacing(1);
            rightStar.posX = posX - 20480;
            rightStar.posY = posY - (height << 10);
        } else {
            leftStar.setFacing(1);
            leftStar.posX = posX - 10240;
            leftStar.posY = posY - (height << 10);

            rightStar.setFacing(-1);
            rightStar.posX = posX + 20480;
            rightStar.posY = posY - (height << 10);
        }

    }

    private void knockAwayFrom(Sprite source) {
        boolean fromLeft = false;
        // Equal x counts as coming from the right, so the fighter is sent left.
        if (source.posX < this.posX) {
            fromLeft = true;
        }

        this.setMotion(fromLeft ? 8000 : -8000, -20000);
    }

    private boolean isNearOpponent() {
        int opponentX = this.getOpponent().posX;
        // The distance is taken before the shift, so this compares the pixel distance on either
        // side: 51199 units is 49 px (near), 51200 is 50 px (not near).
        if (Math.abs(posX - opponentX) >> 10 < 50) {
            return true;
        }
        return false;
    }

    /**
     * The fighter walks (state 1) toward the side it faces for a positive distance, and away for a
     * negative one. The origin is kept so that isWalkDone can stop the walk after |distance|, e.g.
     * 51200 is 50 px.
     */
    private void startWalk(int distance) {
        walkOriginX = posX;
        walkDistance = distance;

        if (distance > 0) {
            if (facing != -1) {
                velX = 5120;
            } else {
                velX = -5120;
            }
        } else {
            if (facing == -1) {
                velX = 5120;
            } else {
                velX = -5120;
            }
        }

        this.setState(1);
    }

    /**
     * Done once the walk has covered |walkDistance| or the fighter has come near; e.g. with 51200,
     * after 50 px.
     */
    private boolean isWalkDone() {
        if (Math.abs(posX - walkOriginX) < Math.abs(walkDistance) && !this.isNearOpponent()) {
            return false;
        }
        return true;
    }

    private void spawnGuardEffect() {
        // A kind outside 0 to 6 asks for effect -1.
        Sprite effect = GameScreen.getInstance().battle.resources.acquire(getEffectId(type));
        effect.posX = posX;
        // The effect starts 25000 units up and flies upward and sideways in the direction the
        // opponent faces, with slowdown 4 and a white flash.
        effect.posY = posY - 25000;
        effect.setFacing(getOpponent().facing);
        effect.velY = -27000;
        GameScreen.getInstance().startSlowdown(4);
        GameScreen.getInstance().battle.triggerWhiteFlash();

        if (effect.facing == -1) {
            effect.velX = -10000;
        } else {
            effect.velX = 10000;
        }
        effectSpawned = true;
    }

    /**
     * Maps kinds 0 to 6 to effect ids 19 to 25 and anything else to -1. That -1 reaches
     * resources.acquire unchecked.
     */
    public static int getEffectId(int kind) {
        switch (kind) {
            case 0:
                return 19;
            case 1:
                return 20;
            case 2:
                return 21;
            case 3:
                return 22;
            case 4:
                return 23;
            case 5:
                return 24;
            case 6:
                return 25;
            default:
                return -1;
        }
    }



    /**
     * Runs only in mode 3. After more than 30 updates without a hit, phase 1 adds 3 health per
     * update until health reaches 100, and it may overshoot: 98 becomes 101. Phase 0 then starts
     * counting again.
     */
    private void updatePhase() {
        phaseTimer++;


        switch (phase) {
            case 0:
                if (phaseTimer > 30) {
                    phase = 1;
                }
                break;
            case 1:
                if (health < 100) {
                    health += 3;
                } else {
                    phase = 0;
                    phaseTimer = 0;
                }
                break;

        }
    }

    /**
     * Needs a charge, a state from 0 to 5, and a grounded opponent within 80 px, the same reach
     * the state 11 grab requires.
     */
    private boolean canShadowStrike() {
        Fighter opponent = getOpponent();
        if (chargeCount == 0) {
            return false;
        }
        if (state == 0 || state == 1 || state == 3 || state == 4 || state == 5 || state == 2) {
            if (Math.abs(posX - opponent.posX) < 81920 && opponent.onGround) {
                return true;
            }
        }
        return false;
    }

    private void updateShadow() {
        if (shadow == null) {
            return;
        }
        // Outside mode 4 the shadow stays hidden.
        if (GameScreen.getInstance().battle.mode != 4) {
            shadow.hidden = true;
            return;
        }
        if (canShadowStrike()) {
            shadow.posX = posX;
            // 92160 units is 90 px above the fighter's position.
            shadow.posY = posY - 92160;
            shadow.hidden = false;
        } else {
            shadow.hidden = true;
        }
    }

}
