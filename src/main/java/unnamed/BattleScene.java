/*
 * Runs a two-fighter battle and the menus around it as one state machine: render and update both
 * switch on state, with 0 the fight, 1 character select, 2 the pause option list and 9 the ending
 * scroll. Character select maps a grid cursor through cursorMap to a character id, records it in
 * progress and calls startNextFight. enterGame or restartGame then switch scene, and setupBattle
 * loads a background, allocates sprite pages, acquires both fighters and calls placeUnits. Within
 * a fight, resetTurn starts the intro that updateStart counts, startResult starts the result
 * sequence that drawResult and updateResult advance together, and setupTransition runs a fade
 * whose finishTransition acts on endReason. timer and phase are shared by the intro, result and
 * ending sequences, and each of them resets both when it starts.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds all battle and menu state. render and update read the same state byte, so a
 * state change made in update takes effect on the next render.
 */
public final class BattleScene {

    /**
     * Owns the sprite pages for a fight: setupBattle allocates pages and acquires sprites from
     * them, and finishRound releases and resets them.
     */
    public SpriteManager resources = new SpriteManager();

    /**
     * Match bookkeeping read throughout: round number, wins per side, stage index, the next
     * opponent and the match result that updateResult branches on.
     */
    public MatchProgress progress = new MatchProgress();

    /**
     * Slot 0 is the player and slot 1 the opponent. Both are filled by setupBattle, and render and
     * update in state 0 index both, so state 0 must not run before setupBattle has filled them.
     */
    public Fighter[] fighters = new Fighter[2];
    /**
     * Character ids in the value space of cursorMap (0–6). The same id is used as a portrait frame
     * in drawHudPanels and turned into a sprite type by spriteType in setupBattle.
     */
    public int selectedA = 2;
    public int selectedB = 5;

    /**
     * 0 fight, 1 character select, 2 option list, 9 ending. Any other value makes render and
     * update do nothing. While state is 2 no battle update runs, so the fight is frozen until the
     * option list sets state back to 0.
     */
    public byte state;

    /**
     * Each row holds the map data path first and image paths after it. setupBattle passes element
     * 0 to loadMap and the remaining elements as the image list. Rows 1 and 2 list the same image
     * twice.
     */
    public static final String[][] backgroundPaths = {
        {"/Background/changbanpo.bin", "/Background/changbanpo.png", "/Background/changbanpoqizhi.png"},
        {"/Background/chibi.bin", "/Background/chibi.png", "/Background/chibi.png"},
        {"/Background/shinei.bin", "/Background/shinei.png", "/Background/shinei.png"}
    };

    /**
     * Selects the title in currentTitle and the match rules: mode 1 carries player stats between
     * fights, modes 1 and 3 shorten the intro and skip the round banner, mode 2 returns to
     * character select when the match is decided, and mode 4 always ends with endReason 5.
     */
    public int mode;
    /**
     * Static, so it survives across scenes. enterGame and restartGame set it back to 1 only in
     * mode 3.
     */
    public static int difficulty = 1;

    /**
     * score grows through addBonus and updateResult; kills grows only when the match result is 0
     * or 2.
     */
    public int score;
    public int kills;

    /**
     * 0 to 3. drawBackdrop picks a fill per phase and animateBackdrop advances it; holdBackdrop
     * puts it back to 0.
     */
    private int backdropPhase;

    private int backdropTimer;

    /**
     * True while at least one entry of backdropHeld is true, kept that way by holdBackdrop and
     * releaseBackdrop.
     */
    public boolean backdropShown;

    /**
     * One flag per fighter slot, so both fighters can hold the backdrop at once.
     */
    public boolean[] backdropHeld = new boolean[2];

    /**
     * Select-grid slot 0–7. Even slots are in the left column and odd slots in the right, and slot
     * i sits on row i >> 1.
     */
    public int cursor;
    /**
     * Index into cursorMap for the random-pick slot 5. handleSelectInput advances it each frame
     * while the cursor is on slot 5.
     */
    public int rollPos;

    /**
     * Copy of rollPos taken at the start of handleSelectInput, before rollPos advances.
     */
    private int lastRollPos;

    /**
     * Maps a select-grid slot to a character id. Slots 6 and 7 (ids 2 and 6) are locked until
     * saved flags 0 and 1 are both nonzero. The entry 7 at slot 5 is only drawn as a portrait
     * frame while the cursor is elsewhere; confirming slot 5 picks through lastRollPos instead.
     */
    public static final int[] cursorMap = {0, 4, 1, 5, 3, 7, 2, 6};

    public boolean ready;

    /**
     * Replaced by setupBattle before any map is loaded, so its initial row only matters if the map
     * is loaded some other way.
     */
    private String[] currentBackground = backgroundPaths[2];

    /**
     * Starts at 0, and setupBattle increments it before use, so the first fight uses row 1, then
     * row 2, then row 0, and so on.
     */
    public int backgroundIndex;

    /**
     * Player health, meter and charges carried between fights in mode 1. finishRound writes them
     * from fighter 0 and placeUnits reads them back; enterGame and restartGame reset them to
     * 100/0/0 at stage 0.
     */
    public int savedHp;
    public int savedMeter;
    public int savedCharges;

    /**
     * Starts at -1, which no charge count equals, so the first HUD draw always builds chargeTextA;
     * the same holds for shownChargesB.
     */
    private int shownChargesA = -1;
    private String chargeTextA = "";
    private int shownChargesB = -1;
    private String chargeTextB = "";

    /**
     * One colour per meter row, row 0 at the top. drawHudPanels swaps in flashPalette on even
     * frames for a side with charges above 0.
     */
    public static final int[] normalPalette = {
        16763913, 16777077, 16317435, 16777077, 16763913
    };

    public static final int[] flashPalette = {
        16625674, 16776777, 16763913, 16750600, 11303732
    };

    /**
     * In the intro and result sequences timer counts updates. In the ending, timer holds the stage
     * (0 scroll, 1 hold, 2 closing text) and phase counts updates within the stage.
     */
    public int timer;
    public int phase;

    /**
     * True from resetTurn until updateStart sees timer above 50. While true, update runs the intro
     * instead of the result sequence.
     */
    public boolean starting;

    /**
     * Set by startResult and cleared by finishTransition or placeUnits. update and render only
     * look at it while starting is false.
     */
    public boolean ending;

    /**
     * 0 when the player still has health, 1 when only the opponent has health, 2 when both are at
     * 0. It also selects the frame of the result image.
     */
    public int outcome;

    /**
     * True from setupTransition until finishTransition. While true, render draws the fade bands
     * over the fight and update grows them.
     */
    public boolean transitioning;

    /**
     * Only style 0 has any behaviour in setupTransition, drawFadeBands and updateFade; other
     * values give a transition that never ends on its own.
     */
    public int transitionStyle;
    private int transitionBandHeight;
    private int transitionStep;
    private int transitionRows;

    /**
     * Chosen in updateResult and acted on by finishTransition: 0 next round, 1 next fight, 2
     * openHiddenRole, 3 match lost, 4 back to character select, 5 mode menu.
     */
    public int endReason;

    /**
     * Each flag enables one full-view fill in drawEffects. triggerFlash and triggerWhiteFlash
     * start the two timed flashes, and flashTick and whiteFlashTick count their updates.
     */
    public boolean redFlash;
    public boolean alternateFlash;
    public int flashTick;
    public boolean whiteFlash;
    public int whiteFlashTick;

    /**
     * Highlighted row of the option list, 0–2.
     */
    public int menuIndex;

    /**
     * Seven rows of three strings; randomTaunt picks a row by index and a random entry within it.
     */
    public static final String[][] taunts = {
        {
            "\u6321\u6211\u66f9\u9b4f\u8005\u6b7b\uff01", "\u4eca\u5929\u5c31\u662f\u4f60\u7684\u5fcc\u65e5", "\u72ec\u773c\u66f4\u80fd\u770b\u6e05\u4e00\u5207"
        }, {
            "\u6562\u6311\u6218\u6211\uff1f\u6b7b\u5427\uff01", "\u54c7\u5440\u5440,\u62ff\u547d\u6765!", "\u4f60\u6765\u5c31\u662f\u8ba9\u6211\u6740\u7684"
        }, {
            "\u6c5d\u7b49\u4f11\u5f97\u7316\u72c2", "\u6740\u4f60\u4ee5\u62a5\u6211\u4e3b\u539a\u6069", "\u6211\u8981\u634d\u536b\u5218\u5bb6\u5929\u4e0b"
        }, {
            "\u89c1\u8bc6\u6211\u7684\u624b\u6bb5", "\u62a2\u94b1\u62a2\u7cae\u62a2\u5973\u4eba", "\u6740\u4e86\u4f60\u5c31\u80fd\u8d70\u8fd0"
        }, {
            "\u770b\u6211\u4e00\u62db\u6740\u4e86\u4f60", "\u65e0\u540d\u4e4b\u8f88\u4e5f\u6562\u53eb\u9635", "\u5feb\u8ba9\u6211\u65a9\u4e86\u5427"
        }, {
            "\u4f60\u4e5f\u6562\u505a\u6211\u7684\u5bf9\u624b", "\u611f\u53d7\u6211\u7684\u6c14\u91cf\u5427", "\u543e\u5251\u4e0d\u6cbe\u8840\u4e0d\u56de\u9798"
        }, {
            "\u5929\u5730\u5c06\u4e3a\u6211\u800c\u632f\u98a4", "\u6311\u6218\u6211\uff1f\u4e0d\u6015\u6b7b\uff1f", "\u4e3a\u4e86\u8c82\u5a75\u4f60\u5f97\u6b7b"
        }
    };

    /**
     * Holds an array of four ints. loadSave creates it with defaults if it is empty; indices 0 and
     * 1 are the flags handleSelectInput checks before allowing slots 6 and 7.
     */
    private RankStore saveStore = new RankStore("sanguosave");
    /**
     * Shared by both charge markers; see drawMarker.
     */
    public int markerFrame;

    /**
     * Top of the scrolling text in the ending, moving from 320 up to 45.
     */
    private int creditsY;
    /**
     * Drawn by drawEnding through drawWrappedText while the ending is in stage 0 or 1.
     */
    private String creditsText = "\u5929\u4e0b\u98ce\u4e91\u8bdd\u4e09\u56fd\uff0c\u6a2a\u5200\u7acb\u9a6c\uff0c\u957f\u5578\u4e07\u91cc\u6c5f\u5c71\u3002\u4eca\u65e5\u60dc\u8d25\uff0c\u4f55\u65e5\u65b9\u80fd\u96ea\u524d\u803b\uff1f";

    /**
     * Hits from states 10 and 12 are worth 1000, any other state 100. Each round the player wins
     * adds 2000 in updateResult.
     */
    public final void addBonus(Fighter fighter) {
        if (fighter.state != 10 && fighter.state != 12) {
            this.score += 100;
            return;
        }
        this.score += 1000;
    }

    /**
     * Draw order in state 0 sets what covers what: the stage first, then full-view effects, then
     * the HUD, then every sprite, then the intro or result image, combo counters, fade bands and
     * finally the banner. Because effects are drawn before the sprites, the flashes cover the map
     * but not the fighters.
     */
    public final void render(FrameContext context, Graphics g) {
        switch (this.state) {
            case 0:
                this.resources.collectVisible();
                GameScreen.getInstance().stage.render(context, g);
                this.drawEffects(g);
                this.drawHud(context, g);
                this.resources.renderAll(context, g);
                if (this.starting) {
                    this.drawStart(context, g);
                } else if (this.ending) {
                    this.drawResult(context, g);
                }
                // Combos show only from 2 hits, and the count is clamped to 99 so the label never
                // exceeds two digits.
                if (this.fighters[0].hitCombo > 1) {
                    drawLabel(g, 5, 61, true, "" + (this.fighters[0].hitCombo < 100 ? this.fighters[0].hitCombo : 99));
                }
                if (this.fighters[1].hitCombo > 1) {
                    // The opponent's label is right-aligned, so 235 is its right edge rather than
                    // its left.
                    drawLabel(g, 235, 61, false, "" + (this.fighters[1].hitCombo < 100 ? this.fighters[1].hitCombo : 99));
                }
                if (this.transitioning) {
                    this.drawFadeBands(g);
                }
                GameScreen.getInstance().drawBanner(g);
                return;
            case 1:
                drawSelect(context, g);
                return;
            case 2:
                drawOptionList(context, g);
                return;
            case 9:
                this.drawEnding(context, g);
                return;
            default:
                return;
        }
    }

    /**
     * Mirrors render: world and sprites update first, then effects, then the intro or the result
     * sequence, never both, then the fade. Because starting is tested first, a result that starts
     * during the intro waits until the intro ends.
     */
    public final void update() {
        switch (this.state) {
            case 0:
                ResourceBank.updateWorld();
                this.resources.updateAll();
                this.updateEffects();
                if (this.starting) {
                    this.updateStart();
                } else if (this.ending) {
                    this.updateResult();
                }
                if (this.transitioning) {
                    this.updateFade();
                }
                GameScreen.getInstance().updateBanner();
                return;
            case 1:
                this.handleSelectInput();
                return;
            case 2:
                this.updateOptionList();
                return;
            case 9:
                this.updateEnding();
                return;
            default:
                return;
        }
    }

    /**
     * The super-move backdrop, held by fighter slot: any hold shows it and restarts it from phase
     * 0. releaseBackdrop hides it only when no fighter holds it any more.
     */
    public final void holdBackdrop(int slot) {
        this.backdropHeld[slot] = true;
        this.backdropPhase = 0;
        this.backdropTimer = 0;
        this.backdropShown = true;
    }

    /**
     * Clears this slot, then returns early if any slot still holds. For example, with both slots
     * held, releasing slot 0 leaves the backdrop shown until slot 1 releases as well.
     */
    public final void releaseBackdrop(int slot) {
        this.backdropHeld[slot] = false;

        for (int i = 0; i < this.backdropHeld.length; ++i) {
            if (this.backdropHeld[i]) {
                return;
            }
        }

        this.backdropShown = false;
    }

    /**
     * Fills a 240×255 area at the current view origin, so the fill follows the camera. Phases 1
     * and 2 draw the same colour, and phase 3 tiles image 12, which setupBattle preloads.
     */
    private void drawBackdrop(Graphics g) {
        int x = ResourceBank.viewX;
        int y = ResourceBank.viewY;
        switch (this.backdropPhase) {
            case 0:
                g.setColor(15923963);
                g.fillRect(x, y, 240, 255);
                return;
            case 1:
                g.setColor(7234177);
                g.fillRect(x, y, 240, 255);
                return;
            case 2:
                g.setColor(7234177);
                g.fillRect(x, y, 240, 255);
                return;
            case 3:
                ImageLoader.fillTiled(g, (Image) SpriteManager.loadResource(12, true), x, y, 240, 255);
                return;
            default:
                return;
        }
    }

    /**
     * backdropPhase steps 0→1→2→3 once per update, then stays at 3, the tiled image.
     */
    private void animateBackdrop() {
        if (this.backdropTimer < 25) {
            this.backdropTimer += 10;
        } else {
            this.backdropTimer = 25;
        }

        switch (this.backdropPhase) {
            case 0:
                ++this.backdropPhase;
                return;
            case 1:
                ++this.backdropPhase;
                return;
            case 2:
                ++this.backdropPhase;
                return;
            default:
                return;
        }
    }

    /**
     * Maps mode to a menu label. Modes 1 and 2 take labels 4 and 3, so label order does not follow
     * mode order, and any mode outside −1 to 3 yields null for drawTitle.
     */
    private String currentTitle() {
        switch (this.mode) {
            case -1:
                return GameScreen.menuLabels[1];
            case 0:
                return GameScreen.menuLabels[2];
            case 1:
                return GameScreen.menuLabels[4];
            case 2:
                return GameScreen.menuLabels[3];
            case 3:
                return GameScreen.menuLabels[5];
            default:
                return null;
        }
    }

    /**
     * Switches scene first, then sets state 1 and clears key history, so a key pressed on the
     * previous screen is not read as a select input.
     */
    public final void openCharacterSelect() {
        GameScreen.getInstance().switchSceneFull(2, (byte) 2, (byte) 21);
        this.state = 1;
        GameScreen.clearKeyHistory();
    }

    /**
     * Fetches the images that drawSelectScreen, drawPortrait, drawName and drawFrame later load by
     * id (20, 23 and 24).
     */
    public static void preloadSelectImages() {
        SpriteManager.getResource(20);
        SpriteManager.getResource(23);
        SpriteManager.getResource(24);
    }

    private void drawSelect(FrameContext context, Graphics g) {
        drawSelectScreen(context, g);
    }

    /**
     * Lays out eight slots in two columns and four rows, reusing sprite 5 as the slot background
     * by moving and mirroring it for each slot. For slot 5: column 1, row 2, so x = 221, y = 66 +
     * 2 × 51 = 168, mirrored; its portrait goes at x 221 − 80 = 141, y 170.
     */
    private void drawSelectScreen(FrameContext context, Graphics g) {
        GameScreen screen = GameScreen.getInstance();
        screen.drawSprite(context, g, 9, 0, 0);
        screen.drawTitle(context, g, this.currentTitle());
        for (int i = 0; i < 8; ++i) {
            int column = i % 2;
            if (column == 0) {
                screen.sprites[5].mirrored = false;
            } else {
                screen.sprites[5].mirrored = true;
            }
            // positions are fixed-point with 10 fractional bits
            screen.sprites[5].posX = (column == 0 ? 19 : 221) << 10;
            screen.sprites[5].posY = (66 + (i >> 1) * 51) << 10;
            screen.sprites[5].draw(context);
            int optionX = (screen.sprites[5].posX >> 10) + (column == 0 ? 44 : -80);
            int optionY = (screen.sprites[5].posY >> 10) + 2;
            // Only slot 5 under the cursor shows the rolling character and its name. Both
            // remaining branches draw the slot's own cursorMap portrait.
            if (this.cursor == i && i == 5) {
                drawPortrait(context, g, cursorMap[this.rollPos], optionX, optionY, this.cursor == i);
                drawName(context, g, (screen.sprites[5].posX >> 10) + (column == 0 ? 2 : -39), (screen.sprites[5].posY >> 10) + 26, cursorMap[this.rollPos], this.cursor == i);
            } else if (this.cursor < 6) {
                drawPortrait(context, g, cursorMap[i], optionX, optionY, this.cursor == i);
            } else {
                drawPortrait(context, g, cursorMap[i], optionX, optionY, this.cursor == i);
            }

            // Slot 5 gets a name only through the branch above, so it has none while the cursor is
            // elsewhere.
            if (i != 5) {
                drawName(context, g, (screen.sprites[5].posX >> 10) + (column == 0 ? 2 : -39), (screen.sprites[5].posY >> 10) + 26, cursorMap[i], this.cursor == i);
            }

            // The 42-pixel frame starts 3 pixels above and left of the portrait, so it surrounds a
            // 36-pixel square with a 3-pixel margin.
            if (this.cursor == i) {
                drawFrame(context, g, optionX - 3, optionY - 3, 42, 42);
            }
        }

        screen.drawBackButton(context, g, 0, true);
        screen.drawBackButton(context, g, 1, false);
    }

    /**
     * Each corner is anchored at its own corner of the box, so it sits inside the box.
     */
    private static void drawFrame(FrameContext context, Graphics g, int x, int y, int width, int height) {
        Image corner = (Image) SpriteManager.loadResource(24, true);
        context.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
        context.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + width, y, Graphics.TOP | Graphics.RIGHT);
        context.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        context.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * The name strip has 14 frames: ids 0–6 selected, and the same ids plus 7 unselected.
     */
    public static void drawName(FrameContext context, Graphics g, int x, int y, int frame, boolean selected) {
        ImageLoader.drawFrame(context, g, x, y, Graphics.TOP | Graphics.LEFT, (Image) SpriteManager.loadResource(23, true), frame + (selected ? 0 : 7), 14, 0);
    }

    /**
     * Runs once per frame while choosing a character. lastRollPos is taken before slot 5 advances, so
     * confirming on slot 5 picks the character shown in the previous frame, not the one rolled
     * this frame.
     */
    private void handleSelectInput() {
        this.lastRollPos = this.rollPos;
        // the random-pick slot cycles through the characters every frame
        if (this.cursor == 5) {
            ++this.rollPos;
            // rollPos wraps when it reaches 7 and jumps over 5, so it cycles 0,1,2,3,4,6,
            // showing cursorMap values 0,4,1,5,3,2. It never rests on position 5 or 7.
            if (this.rollPos >= cursorMap.length - 1) {
                this.rollPos = 0;
            }

            if (this.rollPos == 5) {
                ++this.rollPos;
            }

            if (cursorMap[this.rollPos] == -1) {
                ++this.rollPos;
            }
        }

        // Key codes 1 and 2 move a whole row (±2), codes 3 and 4 move one slot (±1). Each move is
        // clamped to 0–7 before the lock check.
        switch (GameScreen.popKey(0)) {
            case 1:
                if (this.cursor >= 2) {
                    this.cursor -= 2;
                }

                if (cursorMap[this.cursor] == -1) {
                    this.cursor -= 2;
                }

                // Landing on slot 6 or 7 while either save flag is still 0 calls promptCharge with
                // the prompt text; only when it returns true is key 0 released and the handler
                // activated. The same check follows every move key.
                if ((this.cursor == 6 || this.cursor == 7)
                        && (this.getSaved(0) == 0 || this.getSaved(1) == 0)
                        && GameScreen.getInstance().smsHandler.promptCharge(2, "\u8d44\u8d39\u63d0\u793a\r\n"
                                + "\u5f00\u542f\u9690\u85cf\u89d2\u8272\u5415\u5e03\u548c\u8d75\u4e91\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u7834\u89e3/\u6761\uff0c\u51712\u7834\u89e3,\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\r\n", 1, 0, -1, null, true, false)) {
                    GameScreen.getInstance().keyReleased(0);
                    GameScreen.getInstance().smsHandler.activate(GameScreen.getInstance().smsHandler);
                }
                break;
            case 2:
                // Allows +2 only from slot 5 or below, so the cursor never passes slot 7.
                if (this.cursor <= cursorMap.length - 1 - 2) {
                    this.cursor += 2;
                }

                if (cursorMap[this.cursor] == -1) {
                    this.cursor -= 2;
                }

                if ((this.cursor == 6 || this.cursor == 7)
                        && (this.getSaved(0) == 0 || this.getSaved(1) == 0)
                        && GameScreen.getInstance().smsHandler.promptCharge(2, "\u8d44\u8d39\u63d0\u793a\r\n"
                                + "\u5f00\u542f\u9690\u85cf\u89d2\u8272\u5415\u5e03\u548c\u8d75\u4e91\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u7834\u89e3/\u6761\uff0c\u51712\u7834\u89e3,\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\r\n", 1, 0, -1, null, true, false)) {
                    GameScreen.getInstance().keyReleased(0);
                    GameScreen.getInstance().smsHandler.activate(GameScreen.getInstance().smsHandler);
                }
                break;
            case 3:
                // Stops at slot 0, so moving left from the first slot does nothing.
                if (this.cursor > 0) {
                    --this.cursor;
                }

                if (cursorMap[this.cursor] == -1) {
                    --this.cursor;
                }

                if ((this.cursor == 6 || this.cursor == 7)
                        && (this.getSaved(0) == 0 || this.getSaved(1) == 0)
                        && GameScreen.getInstance().smsHandler.promptCharge(2, "\u8d44\u8d39\u63d0\u793a\r\n"
                                + "\u5f00\u542f\u9690\u85cf\u89d2\u8272\u5415\u5e03\u548c\u8d75\u4e91\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u7834\u89e3/\u6761\uff0c\u51712\u7834\u89e3,\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\r\n", 1, 0, -1, null, true, false)) {
                    GameScreen.getInstance().keyReleased(0);
                    GameScreen.getInstance().smsHandler.activate(GameScreen.getInstance().smsHandler);
                }
                break;
            case 4:
                // Stops at slot 7, the last index of cursorMap.
                if (this.cursor < cursorMap.length - 1) {
                    ++this.cursor;
                }

                if (cursorMap[this.cursor] == -1) {
                    ++this.cursor;
                }

                if ((this.cursor == 6 || this.cursor == 7)
                        && (this.getSaved(0) == 0 || this.getSaved(1) == 0)
                        && GameScreen.getInstance().smsHandler.promptCharge(2, "\u8d44\u8d39\u63d0\u793a\r\n"
                                + "\u5f00\u542f\u9690\u85cf\u89d2\u8272\u5415\u5e03\u548c\u8d75\u4e91\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u7834\u89e3/\u6761\uff0c\u51712\u7834\u89e3,\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\r\n", 1, 0, -1, null, true, false)) {
                    GameScreen.getInstance().keyReleased(0);
                    GameScreen.getInstance().smsHandler.activate(GameScreen.getInstance().smsHandler);
                }
                break;
            case 5:
            case 6:
            case Canvas.KEY_NUM5:
                // Codes 5, 6 and KEY_NUM5 confirm. The choice goes through unless the cursor is on a
                // locked slot 6 or 7.
                if (this.cursor != 6
                        && this.cursor != 7
                        || this.getSaved(0) != 0
                        && this.getSaved(1) != 0) {
                    // Slot 5 resolves through lastRollPos; every other slot uses its own cursorMap
                    // entry. So selectedA is always one of the ids 0–6 that spriteType accepts.
                    switch (this.cursor) {
                        case 5:
                            this.selectedA = cursorMap[this.lastRollPos];
                            break;
                        default:
                            this.selectedA = cursorMap[this.cursor];
                            break;
                    }

                    // The pick is stored in progress for this mode before startNextFight, so the
                    // chosen character is on record before the next scene starts.
                    this.progress.setProgress(this.mode, this.selectedA);
                    startNextFight();
                    return;
                }

                // Confirming on a locked slot shows the charge prompt instead of starting a fight;
                // if promptCharge returns false the selection screen simply stays open.
                if (GameScreen.getInstance().smsHandler.promptCharge(2, "\u8d44\u8d39\u63d0\u793a\r\n"
                        + "\u5f00\u542f\u9690\u85cf\u89d2\u8272\u5415\u5e03\u548c\u8d75\u4e91\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u7834\u89e3/\u6761\uff0c\u51712\u7834\u89e3,\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\r\n", 1, 0, -1, null, true, false)) {
                    GameScreen.getInstance().keyReleased(0);
                    GameScreen.getInstance().smsHandler.activate(GameScreen.getInstance().smsHandler);
                    return;
                }
                break;
            // Code 7 leaves character select through reopenMenu without recording a pick.
            case 7:
                GameScreen.getInstance().reopenMenu();
                break;
            default:
                break;
        }

    }

    /**
     * Maps a character id to the sprite type whose page setupBattle allocates, as a permutation of
     * 0–6. For example, id 3 gives type 5 and id 0 gives type 2. Anything outside 0–6 gives −1.
     */
    private static int spriteType(int index) {
        switch (index) {
            case 0:
                return 2;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 5;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * The portrait strip has 16 frames: 0–7 selected, 8–15 the same portraits unselected.
     * drawHudPanels passes character ids directly, so portrait frames follow the cursorMap value
     * space.
     */
    public static void drawPortrait(FrameContext context, Graphics g, int frame, int x, int y, boolean selected) {
        ImageLoader.drawFrame(context, g, x, y, Graphics.TOP | Graphics.LEFT, (Image) SpriteManager.loadResource(20, true), frame + (selected ? 0 : 8), 16, 0);
    }

    /**
     * Static wrapper so static code here, such as the select confirm, can start the next fight
     * through the GameScreen instance.
     */
    public static void startNextFight() {
        GameScreen.getInstance().startNextFight();
    }

    /**
     * Mode 1 at stageIndex 0 resets the carried stats to 100/0/0, and mode 3 resets difficulty to 1.
     * Only enterGame picks a new opponent; restartGame keeps selectedB.
     */
    public final void enterGame() {
        if (this.mode == 1 && this.progress.stageIndex == 0) {
            this.savedHp = 100;
            this.savedMeter = 0;
            this.savedCharges = 0;
        }

        if (this.mode == 3) {
            difficulty = 1;
        }

        this.selectedB = this.progress.nextOpponent();
        GameScreen.getInstance().switchSceneFull(8, (byte) 2, (byte) 19);
        this.state = 0;
        GameScreen.clearKeyHistory();
    }

    /**
     * Same resets and scene switch as enterGame, but without nextOpponent, so the same opponent is
     * fought again.
     */
    public final void restartGame() {
        if (this.mode == 1 && this.progress.stageIndex == 0) {
            this.savedHp = 100;
            this.savedMeter = 0;
            this.savedCharges = 0;
        }

        if (this.mode == 3) {
            difficulty = 1;
        }

        GameScreen.getInstance().switchSceneFull(8, (byte) 2, (byte) 19);
        this.state = 0;
        GameScreen.clearKeyHistory();
    }

    /**
     * Order matters: the map is loaded and built between beginLoad and endLoad, pages are
     * allocated before any sprite is acquired from them, and loadTarget rises 4, 9, 31, 46, 108
     * between stages. Page 26 gets two entries for the two controllers and page 27 one for the
     * single shadow, so these counts must match the acquire calls below.
     */
    public final void setupBattle() {
        // Increments first and then takes the remainder, so index 2 becomes 0 and the three rows
        // are used in turn.
        this.backgroundIndex = ++this.backgroundIndex % 3;
        this.currentBackground = backgroundPaths[this.backgroundIndex];
        SpriteManager.getResource(19);
        SpriteManager.getResource(55);
        GameScreen.getInstance().loadTarget = 4;
        // One slot shorter than the row because element 0, the map data path, goes to loadMap on
        // its own.
        String[] imagePaths = new String[this.currentBackground.length - 1];

        for (int i = 0; i < imagePaths.length; ++i) {
            imagePaths[i] = this.currentBackground[1 + i];
        }

        GameScreen.getInstance().loadTarget = 9;
        ResourceBank.beginLoad();
        GameScreen.getInstance().stage.loadMap(this.currentBackground[0], imagePaths);
        GameScreen.getInstance().stage.buildMap();
        ResourceBank.endLoad();
        this.resources.allocatePage(spriteType(this.selectedA), 2);
        this.resources.allocatePage(spriteType(this.selectedB), 2);
        GameScreen.getInstance().loadTarget = 31;
        // Each fighter's effect page is found from its sprite type through Fighter.getEffectId.
        this.resources.allocatePage(Fighter.getEffectId(spriteType(this.selectedA)), 2);
        this.resources.allocatePage(Fighter.getEffectId(spriteType(this.selectedB)), 2);
        GameScreen.getInstance().loadTarget = 46;
        this.resources.allocatePage(10, 10);
        this.resources.allocatePage(11, 10);
        this.resources.allocatePage(12, 10);
        this.resources.allocatePage(13, 10);
        this.resources.allocatePage(14, 10);
        this.resources.allocatePage(15, 10);
        this.resources.allocatePage(16, 10);
        this.resources.allocatePage(17, 10);
        this.resources.allocatePage(18, 10);
        this.resources.allocatePage(26, 2);
        this.resources.allocatePage(27, 1);
        GameScreen.getInstance().loadTarget = 108;
        // The player is acquired first and stored in slot 0. Only fighter 0 is player-controlled (reads keys) and
        // gets the shadow.
        Sprite player = this.resources.acquire(spriteType(this.selectedA));
        Sprite enemy = this.resources.acquire(spriteType(this.selectedB));
        Sprite playerController = this.resources.acquire(26);
        Sprite enemyController = this.resources.acquire(26);
        Sprite shadow = this.resources.acquire(27);
        ((Fighter) player).playerControlled = true;
        this.fighters[0] = (Fighter) player;
        this.fighters[1] = (Fighter) enemy;
        this.fighters[0].controller = (EffectSprite) playerController;
        this.fighters[1].controller = (EffectSprite) enemyController;
        this.fighters[0].shadow = (EffectSprite) shadow;
        // Preloads images that this class later fetches by id: 33 and 34 for the intro, 37 and 38
        // for combo labels, 54 for charge markers, 12 for the backdrop, 25 for results and 41 for
        // the option list.
        SpriteManager.getResource(53);
        SpriteManager.getResource(33);
        SpriteManager.getResource(34);
        SpriteManager.getResource(37);
        SpriteManager.getResource(38);
        SpriteManager.getResource(54);
        SpriteManager.getResource(12);
        SpriteManager.getResource(25);
        SpriteManager.getResource(41);
        this.placeUnits();
    }

    /**
     * Resets a fight to its opening layout. It is called from setupBattle and again after each
     * round through endReason 0, so it also clears ending, transitioning and every flash flag left
     * over from the round before.
     */
    private void placeUnits() {
        this.timer = this.phase = 0;
        this.ending = false;
        this.transitioning = false;
        this.backdropShown = this.redFlash = this.whiteFlash = this.alternateFlash = false;
        // Shift binds looser than subtraction, so this is (worldWidth / 2 − 50) << 10. With
        // worldWidth 480 the fighters start at 190 and 290 in fixed point, 100 pixels apart.
        this.fighters[0].posX = ResourceBank.worldWidth / 2 - 50 << 10;
        this.fighters[0].posY = ResourceBank.groundY << 10;
        this.fighters[1].posX = ResourceBank.worldWidth / 2 + 50 << 10;
        this.fighters[1].posY = ResourceBank.groundY << 10;
        this.fighters[0].slot = 0;
        this.fighters[1].slot = 1;
        this.fighters[0].controller.attachTo(this.fighters[0]);
        this.fighters[0].controller.setAnimation(0, true, false);
        this.fighters[1].controller.attachTo(this.fighters[1]);
        this.fighters[1].controller.setAnimation(0, true, false);
        // Mode 1 gives the player the carried stats plus 20 health, capped at 100; for example 90
        // carried becomes 100, not 110. The opponent restores fully. Other modes restore both
        // fighters with 0 in round 0 and with 1 in later rounds.
        if (this.mode == 1) {
            this.fighters[0].health = this.savedHp + 20;
            this.fighters[0].meter = this.savedMeter;
            this.fighters[0].chargeCount = this.savedCharges;
            if (this.fighters[0].health > 100) {
                this.fighters[0].health = 100;
            }

            this.fighters[1].restoreStatus(0);
        } else if (this.progress.round == 0) {
            this.fighters[0].restoreStatus(0);
            this.fighters[1].restoreStatus(0);
        } else {
            this.fighters[0].restoreStatus(1);
            this.fighters[1].restoreStatus(1);
        }

        this.fighters[0].resetPose();
        this.fighters[1].resetPose();
        this.fighters[0].setFacing(1);
        this.fighters[1].setFacing(-1);
        // Round 0 starts both fighters in state 22; updateStart puts them in state 0 at timer 20
        // or 40. Later rounds start straight in state 0.
        if (this.progress.round == 0) {
            this.fighters[0].setState(22);
            this.fighters[1].setState(22);
        } else {
            this.fighters[0].setState(0);
            this.fighters[1].setState(0);
        }

        // center the camera between both fighters
        ResourceBank.cameraFocus[0] = (Math.abs(this.fighters[0].posX - this.fighters[1].posX) >> 1) + (this.fighters[0].posX < this.fighters[1].posX ? this.fighters[0].posX : this.fighters[1].posX);
        ResourceBank.cameraFocus[1] = (Math.abs(this.fighters[0].posY - this.fighters[1].posY) >> 1) + (this.fighters[0].posY < this.fighters[1].posY ? this.fighters[0].posY : this.fighters[1].posY);
        ResourceBank.camera.scrollX(ResourceBank.cameraFocus[0] >> 10, 5, 10, true);
        ResourceBank.camera.scrollY(ResourceBank.cameraFocus[1] >> 10, 5, 10, true);
        ResourceBank.camera.apply();
        // resetTurn runs last so the intro counters it sets are not overwritten by the reset of
        // timer and phase at the top of this method.
        this.resetTurn();
    }

    /**
     * Fighter 0's stats are copied before releaseAll and reset, because after that the fighter
     * sprites belong to no fight. Cleared resources and the released map mean setupBattle must run
     * again before the next fight.
     */
    public final void finishRound() {
        this.savedHp = this.fighters[0].health;
        this.savedMeter = this.fighters[0].meter;
        this.savedCharges = this.fighters[0].chargeCount;
        this.resources.releaseAll();
        this.resources.reset();
        SpriteManager.clearResources();
        GameScreen.getInstance().stage.releaseMap();
    }

    private void drawHud(FrameContext context, Graphics g) {
        drawHudPanels(context, g);
    }

    /**
     * Health bars are 7 rows tall and up to 58 pixels wide. The player's bar grows right from x
     * 44; the opponent's is right-anchored at x 195. For health 50 the width is 29, so the
     * opponent's bar runs from 137 + 29 = 166 to 195.
     */
    private void drawHudPanels(FrameContext context, Graphics g) {
        g.setClip(0, 0, 240, 320);
        GameScreen.getInstance().drawSprite(context, g, 7, 0, 0);
        drawPortrait(context, g, this.selectedA, 6, 10, true);
        drawPortrait(context, g, this.selectedB, 198, 10, true);
        int healthA = this.fighters[0].health;
        int healthB = this.fighters[1].health;

        int row;
        // Rows are drawn from 6 down to 0 with one colour per row; rows 2–4 share a colour.
        for (row = 6; row >= 0; --row) {
            switch (row) {
                case 0:
                    g.setColor(16614500);
                    break;
                case 1:
                    g.setColor(16757149);
                    break;
                case 2:
                    g.setColor(16468764);
                    break;
                case 3:
                    g.setColor(16468764);
                    break;
                case 4:
                    g.setColor(16468764);
                    break;
                case 5:
                    g.setColor(11348230);
                    break;
                case 6:
                    g.setColor(12331780);
                    break;
                default:
                    break;
            }

            if (healthA > 0) {
                g.drawLine(44, 17 + row, healthA * 58 / 100 + 44, 17 + row);
            }

            if (healthB > 0) {
                g.drawLine(137 + (58 - healthB * 58 / 100), 17 + row, healthB * 58 / 100 + 137 + (58 - healthB * 58 / 100), 17 + row);
            }
        }

        // Each side shows up to two win pips; the player's second pip goes left of the first and
        // the opponent's to the right.
        if (this.progress.playerWins >= 1) {
            drawIcon(g, 78, 32);
        }

        if (this.progress.playerWins >= 2) {
            drawIcon(g, 57, 32);
        }

        if (this.progress.enemyWins >= 1) {
            drawIcon(g, 155, 32);
        }

        if (this.progress.enemyWins >= 2) {
            drawIcon(g, 176, 32);
        }

        // The same panel sprite is drawn twice, the second time at x 240 and mirrored, so one
        // image frames both sides.
        Sprite panel = GameScreen.getInstance().sprites[8];
        panel.posX = 0;
        panel.posY = 290 << 10;
        panel.mirrored = false;
        panel.draw(context);
        panel.posX = 240 << 10;
        panel.posY = 290 << 10;
        panel.mirrored = true;
        panel.draw(context);
        int meterA = this.fighters[0].meter;
        int meterB = this.fighters[1].meter;
        int chargeA = this.fighters[0].chargeCount;
        int chargeB = this.fighters[1].chargeCount;

        // Meter bars are 5 rows tall and up to 59 pixels wide. The opponent's bar ends at 154 + 59
        // = 213 whatever its width; for meter 100 it spans 154–213.
        for (row = 4; row >= 0; --row) {
            int[] paletteA;
            // frameCounter parity switches the palette every frame, so a side with charges blinks
            // between the two palettes.
            if (chargeA > 0 && GameScreen.frameCounter % 2 == 0) {
                paletteA = flashPalette;
            } else {
                paletteA = normalPalette;
            }

            switch (row) {
                case 0:
                    g.setColor(paletteA[0]);
                    break;
                case 1:
                    g.setColor(paletteA[1]);
                    break;
                case 2:
                    g.setColor(paletteA[2]);
                    break;
                case 3:
                    g.setColor(paletteA[3]);
                    break;
                case 4:
                    g.setColor(paletteA[4]);
                    break;
                default:
                    break;
            }

            if (meterA > 0) {
                g.drawLine(26, 306 + row, meterA * 59 / 100 + 26, 306 + row);
            }

            int[] paletteB;
            if (chargeB > 0 && GameScreen.frameCounter % 2 == 0) {
                paletteB = flashPalette;
            } else {
                paletteB = normalPalette;
            }

            switch (row) {
                case 0:
                    g.setColor(paletteB[0]);
                    break;
                case 1:
                    g.setColor(paletteB[1]);
                    break;
                case 2:
                    g.setColor(paletteB[2]);
                    break;
                case 3:
                    g.setColor(paletteB[3]);
                    break;
                case 4:
                    g.setColor(paletteB[4]);
                    break;
                default:
                    break;
            }

            if (meterB > 0) {
                g.drawLine(154 + (59 - meterB * 59 / 100), 306 + row, meterB * 59 / 100 + 240 - 86 + (59 - meterB * 59 / 100), 306 + row);
            }
        }

        // Charge counts are drawn in the digit font of image 55, which setupBattle preloads.
        Image digits = (Image) SpriteManager.loadResource(55, true);
        // cache the charge text so it is only rebuilt when the count changes
        if (this.shownChargesA != chargeA) {
            this.shownChargesA = chargeA;
            this.chargeTextA = "" + chargeA;
        }

        ImageLoader.drawDigits(g, 15, 302, Graphics.TOP | Graphics.LEFT, digits, this.chargeTextA);
        if (this.shownChargesB != chargeB) {
            this.shownChargesB = chargeB;
            this.chargeTextB = "" + chargeB;
        }

        ImageLoader.drawDigits(g, 220, 302, Graphics.TOP | Graphics.LEFT, digits, this.chargeTextB);
        // Markers appear only for sides with charges; each call advances markerFrame.
        if (chargeA > 0) {
            drawMarker(context, g, 2, 271, false);
        }

        if (chargeB > 0) {
            drawMarker(context, g, 211, 271, true);
        }
    }

    /**
     * Modes 1 and 3 start the timer at 25, so the fight begins after 26 updates instead of 51, and
     * the round banner, which needs a timer from 6 to 30, is skipped. Fighters stay invulnerable
     * until updateStart clears the flag.
     */
    private void resetTurn() {
        if (this.mode != 1 && this.mode != 3) {
            this.timer = 0;
        } else {
            this.timer = 25;
        }

        this.phase = 0;
        this.starting = true;
        Fighter.invulnerable = true;
    }

    /**
     * Above 30 the intro shows image 34. From 6 to 30, outside modes 1 and 3, it shows one frame
     * of the three-frame round strip picked by progress.round; (240 − frameWidth) >> 1 centres one
     * frame, since shift binds looser than subtraction.
     */
    private void drawStart(FrameContext context, Graphics g) {
        if (this.timer > 30) {
            g.drawImage((Image) SpriteManager.loadResource(34, true), 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (this.timer > 5 && this.mode != 1 && this.mode != 3) {
            int round = this.progress.round;
            Image roundImage = (Image) SpriteManager.loadResource(33, true);
            ImageLoader.drawFrame(context, g, 240 - roundImage.getWidth() / 3 >> 1, 160, Graphics.BOTTOM | Graphics.LEFT, roundImage, round, 3, 0);
        }

    }

    /**
     * The timer is tested before it is incremented, so the intro ends on the update that sees 51.
     * In round 0 the intro poses end at timer 20 or 40; modes 1 and 3 start at 25 and so only
     * reach 40.
     */
    private void updateStart() {
        if (this.timer > 50) {
            Fighter.invulnerable = false;
            this.starting = false;
            GameScreen.clearKeyHistory();
        }

        if ((this.timer == 20 || this.timer == 40) && this.progress.round == 0) {
            this.fighters[0].setState(0);
            this.fighters[1].setState(0);
        }

        ++this.timer;
    }

    /**
     * Begins the result sequence. Clearing timer and phase here is what lets drawResult wait its
     * 30 updates from zero.
     */
    public final void startResult() {
        this.timer = 0;
        this.phase = 0;
        this.ending = true;
        Fighter.invulnerable = true;
    }

    /**
     * This draw method also moves the sequence forward: in phase 0, once timer passes 30, it
     * decides outcome, draws the result and sets phase 1 with timer 0. updateResult only acts in
     * phase 1, so the result sequence depends on render being called.
     */
    private void drawResult(FrameContext context, Graphics g) {
        Image resultImage;
        if (this.phase == 0) {
            if (this.timer > 30) {
                if (this.fighters[0].health > 0) {
                    this.outcome = 0;
                } else if (this.fighters[1].health > 0) {
                    this.outcome = 1;
                } else {
                    this.outcome = 2;
                }

                resultImage = (Image) SpriteManager.loadResource(25, true);
                ImageLoader.drawFrame(context, g, 240 - resultImage.getWidth() / 3 >> 1, 160, Graphics.BOTTOM | Graphics.LEFT, resultImage, this.outcome, 3, 0);
                this.phase = 1;
                this.timer = 0;
            }
        } else if (this.phase == 1) {
            resultImage = (Image) SpriteManager.loadResource(25, true);
            ImageLoader.drawFrame(context, g, 240 - resultImage.getWidth() / 3 >> 1, 160, Graphics.BOTTOM | Graphics.LEFT, resultImage, this.outcome, 3, 0);
        }

    }

    /**
     * In phase 1, timer 10 decides the round and awards the win, and timer above 40 picks
     * endReason, starts the fade and moves to phase 2, where nothing more happens until
     * finishTransition.
     */
    private void updateResult() {
        if (this.phase == 1) {
            if (this.timer > 40) {
                // Mode 2 plays on to the next round until matchResult returns 0 or 1, then returns
                // to character select with endReason 4.
                if (this.mode == 2) {
                    if (this.progress.matchResult() != 0 && this.progress.matchResult() != 1) {
                        this.endReason = 0;
                        this.setupTransition();
                        if (this.outcome != 2) {
                            ++this.progress.round;
                        }
                    } else {
                        this.endReason = 4;
                        this.setupTransition();
                    }
                } else if (this.mode == 4) {
                    this.endReason = 5;
                    this.setupTransition();
                } else if (this.progress.matchResult() == 0) {
                    this.endReason = 1;
                    this.score += 2000;
                    ++this.kills;
                    this.setupTransition();
                } else if (this.progress.matchResult() == 1) {
                    this.endReason = 3;
                    this.setupTransition();
                } else if (this.progress.matchResult() == 2) {
                    this.score += 2000;
                    ++this.kills;
                    this.endReason = 2;
                    this.setupTransition();
                } else {
                    if (this.outcome == 0) {
                        this.score += 2000;
                    }
                    this.endReason = 0;
                    this.setupTransition();
                    if (this.outcome != 2) {
                        ++this.progress.round;
                    }
                }

                ++this.phase;
            } else if (this.timer == 10) {
                if (this.fighters[0].health > 0) {
                    this.outcome = 0;
                } else if (this.fighters[1].health > 0) {
                    this.outcome = 1;
                } else {
                    this.outcome = 2;
                }

                switch (this.outcome) {
                    case 0:
                        ++this.progress.playerWins;
                        this.fighters[0].setState(13);
                        break;
                    case 1:
                        ++this.progress.enemyWins;
                        this.fighters[1].setState(13);
                        break;
                    case 2:
                        if (this.mode == 1) {
                            ++this.progress.enemyWins;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        ++this.timer;
    }

    /**
     * Each digit is taken as 20 pixels wide. Right-aligned labels move x left by the digits plus
     * the suffix; for "12" that is 40 plus the suffix width.
     */
    private static void drawLabel(Graphics g, int x, int y, boolean leftAligned, String text) {
        Image digits = (Image) SpriteManager.loadResource(37, true);
        Image suffix = (Image) SpriteManager.loadResource(38, true);
        int textWidth = 20 * text.length();
        int totalWidth = textWidth + suffix.getWidth();
        if (!leftAligned) {
            x -= totalWidth;
        }

        ImageLoader.drawDigits(g, x, y + 3, Graphics.TOP | Graphics.LEFT, digits, text);
        g.drawImage(suffix, x + textWidth, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Style 0 starts bands at height 0, 30 rows and a step of 340 / 30 = 11 pixels between bands.
     */
    private void setupTransition() {
        this.transitioning = true;
        switch (this.transitionStyle) {
            case 0:
                this.transitionBandHeight = 0;
                this.transitionRows = 30;
                this.transitionStep = 340 / this.transitionRows;
                break;
            default:
                break;
        }
    }

    private void drawFadeBands(Graphics g) {
        switch (this.transitionStyle) {
            case 0:
                g.setColor(0);

                // rows + 3 gives 33 bands 11 px apart, reaching y 352, past the 320 px screen.
                // Each band is transitionBandHeight tall.
                for (int i = 0; i < this.transitionRows + 3; ++i) {
                    g.fillRect(0, i * this.transitionStep, 240, this.transitionBandHeight);
                }
                break;
            default:
                break;
        }
    }

    private void updateFade() {
        switch (this.transitionStyle) {
            case 0:
                // The height grows by 1 per update. When it reaches 12, bands 11 px apart overlap
                // and cover the screen, and finishTransition runs. setupTransition resets the
                // height before the next use.
                if (this.transitionBandHeight > this.transitionStep) {
                    this.finishTransition();
                }

                ++this.transitionBandHeight;
                break;
            default:
                break;
        }
    }

    /**
     * Every reason except 0 clears both win counts and the round number. Reason 0 keeps them and
     * calls placeUnits for the next round. In case 3, modes other than 0 and 1 go straight to the
     * mode menu; modes 0 and 1 show a charge prompt, and when it returns false nothing further
     * happens here.
     */
    private void finishTransition() {
        this.transitioning = false;
        switch (this.endReason) {
            case 0:
                this.ending = false;
                this.placeUnits();
                return;
            case 1:
                this.ending = false;
                this.progress.playerWins = 0;
                this.progress.enemyWins = 0;
                this.progress.round = 0;
                this.finishRound();
                startNextFight();
                return;
            case 2:
                this.ending = false;
                this.progress.playerWins = 0;
                this.progress.enemyWins = 0;
                this.progress.round = 0;
                this.finishRound();
                GameScreen.getInstance().openHiddenRole();
                return;
            case 3:
                this.ending = false;
                this.progress.playerWins = 0;
                this.progress.enemyWins = 0;
                this.progress.round = 0;
                if (this.mode != 0 && this.mode != 1) {
                    GameScreen.getInstance().openModeMenu(0);
                    return;
                }
                if (GameScreen.getInstance().smsHandler.promptCharge(3, "\u8d44\u8d39\u63d0\u793a\r\n"
                        + "\u4e00\u62db\u95f4\uff0c\u60dc\u8d25\u4e8e\u654c\uff0c\u60f3\u5377\u571f\u91cd\u6765\uff1f\u7acb\u5373\u53d1\u9001\u77ed\u4fe1\uff0c\u5373\u53ef\u91cd\u65b0\u5f00\u59cb\u672c\u5c40\u3002\u9700\u8981\u4ed8\u8d392\u7834\u89e3,\u53d1\u90011\u6761\u77ed\u4fe1,2\u7834\u89e3/\u6761.\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\r\n", 1, 0, -1, null, false, false)) {
                    GameScreen.getInstance().keyReleased(0);
                    this.finishRound();
                    GameScreen.getInstance().smsHandler.activate(GameScreen.getInstance().smsHandler);
                    return;
                }
                break;
            case 4:
                this.ending = false;
                this.progress.playerWins = 0;
                this.progress.enemyWins = 0;
                this.progress.round = 0;
                this.finishRound();
                this.openCharacterSelect();
                return;
            case 5:
                this.ending = false;
                this.progress.playerWins = 0;
                this.progress.enemyWins = 0;
                this.progress.round = 0;
                this.finishRound();
                GameScreen.getInstance().openModeMenu(0);
                break;
            default:
                break;
        }

    }

    /**
     * A 7 × 11 pip made of two nested outlines and a filled 2 × 6 centre.
     */
    private static void drawIcon(Graphics g, int x, int y) {
        g.setColor(16286994);
        g.drawRect(x, y, 6, 10);
        g.setColor(16625247);
        g.drawRect(x + 1, y + 1, 4, 8);
        g.setColor(16640186);
        g.fillRect(x + 2, y + 2, 2, 6);
    }

    /**
     * Fills the same 240 × 255 view area as drawBackdrop.
     */
    private static void fillRed(Graphics g) {
        g.setColor(16711680);
        g.fillRect(ResourceBank.viewX, ResourceBank.viewY, 240, 255);
    }

    /**
     * Ignored while running, so a repeated hit cannot restart the flash and keep it on
     * indefinitely.
     */
    public final void triggerFlash() {
        if (this.alternateFlash) {
            return;
        }

        this.flashTick = 0;
        this.alternateFlash = true;
    }

    /**
     * Alternates red and white by flashTick parity, so the colour changes every update.
     */
    private void drawFlash(Graphics g) {
        if (this.flashTick % 2 == 0) {
            g.setColor(16711680);
            g.fillRect(ResourceBank.viewX, ResourceBank.viewY, 240, 255);
        } else {
            g.setColor(16777215);
            g.fillRect(ResourceBank.viewX, ResourceBank.viewY, 240, 255);
        }

    }

    /**
     * The check uses the old tick value, so ticks 0–8 pass and the flash ends on the tenth update,
     * when the tick read is 9.
     */
    private void updateFlash() {
        if (this.flashTick++ > 8) {
            this.alternateFlash = false;
        }

    }

    /**
     * Ignored while running, like triggerFlash.
     */
    public final void triggerWhiteFlash() {
        if (this.whiteFlash) {
            return;
        }

        this.whiteFlashTick = 0;
        this.whiteFlash = true;
    }

    private static void fillWhite(Graphics g) {
        g.setColor(16777215);
        g.fillRect(ResourceBank.viewX, ResourceBank.viewY, 240, 255);
    }

    /**
     * Ends on the tenth update, like updateFlash.
     */
    private void updateWhiteFlash() {
        if (this.whiteFlashTick++ > 8) {
            this.whiteFlash = false;
        }

    }

    /**
     * Later fills cover earlier ones, so when several are on only the last one drawn is visible.
     */
    private void drawEffects(Graphics g) {
        if (this.backdropShown) {
            this.drawBackdrop(g);
        }

        if (this.redFlash) {
            fillRed(g);
        }

        if (this.whiteFlash) {
            fillWhite(g);
        }

        if (this.alternateFlash) {
            drawFlash(g);
        }

    }

    /**
     * Also animates the stage map, so map animation stops whenever battle updates stop, for
     * example while the option list is open.
     */
    private void updateEffects() {
        if (this.backdropShown) {
            this.animateBackdrop();
        }

        if (this.whiteFlash) {
            this.updateWhiteFlash();
        }

        if (this.alternateFlash) {
            this.updateFlash();
        }

        GameScreen.getInstance().stage.animate();
    }

    /**
     * Opening the list moves state to 2, which stops update from running the fight until state
     * returns to 0.
     */
    public final void openOptionList() {
        this.menuIndex = 0;
        this.state = 2;
        GameScreen.clearKeyHistory();
    }

    /**
     * The options image holds six frames: 0–2 normal and 3–5 highlighted. Each row is centred on
     * one frame's width and placed 20 pixels below the one before.
     */
    private void drawOptionList(FrameContext context, Graphics g) {
        GameScreen screen = GameScreen.getInstance();
        g.setClip(0, 0, 240, 320);
        screen.drawSprite(context, g, 9, 0, 0);
        Image options = (Image) SpriteManager.loadResource(41, true);
        int optionWidth = options.getWidth() / 6;

        for (int i = 0; i < 3; ++i) {
            screen.sprites[4].posX = 55 << 10;
            screen.sprites[4].posY = (120 + i * 20) << 10;
            screen.sprites[4].draw(context);
            ImageLoader.drawFrame(context, g, 240 - optionWidth >> 1, 123 + i * 20, Graphics.TOP | Graphics.LEFT, options, i + (i == this.menuIndex ? 3 : 0), 6, 0);
        }

        screen.drawBackButton(context, g, 0, true);
        screen.drawBackButton(context, g, 1, false);
    }

    /**
     * Codes 1 and 3 move up and codes 2 and 4 move down, clamped to 0–2. Confirm: 0 returns to
     * battle, 1 ends the round and opens the mode menu, 2 calls openInfo. Code 7 returns to
     * battle.
     */
    private void updateOptionList() {
        switch (GameScreen.popKey(0)) {
            case 1:
            case 3:
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                    return;
                }
                break;
            case 2:
            case 4:
                if (this.menuIndex < 2) {
                    ++this.menuIndex;
                    return;
                }
                break;
            case 5:
            case 6:
            case Canvas.KEY_NUM5:
                switch (this.menuIndex) {
                    case 0:
                        this.state = 0;
                        return;
                    case 1:
                        this.finishRound();
                        GameScreen.getInstance().openModeMenu(0);
                        return;
                    case 2:
                        GameScreen.getInstance().openInfo(0, GameScreen.state);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                this.state = 0;
                break;
            default:
                break;
        }
    }

    /**
     * index selects a row of taunts and must be 0–6; the entry within the row comes from
     * ImageLoader.random(0, 2).
     */
    public static String randomTaunt(int index) {
        int variant = ImageLoader.random(0, 2);
        return taunts[index][variant];
    }

    /**
     * Opens the store, then writes and commits the four default values only when reading returns
     * null. getSaved and setSaved index the array that read returns, so they rely on this having
     * run first.
     */
    public final void loadSave() {
        int[] defaults = new int[]{0, 0, 1, 0};
        this.clearSaveCache();
        if (this.saveStore.read() == null) {
            this.saveStore.write(defaults);
            this.saveStore.commit();
        }
    }

    /**
     * Reads the whole record on each call; index must be 0–3 for the array that loadSave creates.
     */
    public final int getSaved(int index) {
        int[] values;
        return (values = this.saveStore.read())[index];
    }

    /**
     * Reads the whole array, changes one entry and writes it all back; unlike loadSave, it does
     * not call commit here.
     */
    public final void setSaved(int index, int value) {
        int[] values;
        (values = this.saveStore.read())[index] = value;
        this.saveStore.write(values);
    }

    private void clearSaveCache() {
        this.saveStore.open();
    }

    /**
     * markerFrame is shared by both markers and cycles 0–2, advancing once per drawn marker. With
     * both markers shown it steps twice per frame.
     */
    private void drawMarker(FrameContext context, Graphics g, int x, int y, boolean flip) {
        // Draws from a three-frame strip; flip mirrors the opponent's marker.
        ImageLoader.drawFrameFlipped(context, g, x, y, Graphics.TOP | Graphics.LEFT, (Image) SpriteManager.loadResource(54, true), this.markerFrame, 3, 0, flip);
        ++this.markerFrame;
        if (this.markerFrame == 3) {
            this.markerFrame = 0;
        }

    }

    /**
     * Stage 0 begins with the text just below the 320-pixel screen.
     */
    public final void startEnding() {
        this.state = 9;
        this.creditsY = 320;
        this.timer = 0;
    }

    /**
     * Stages 0 and 1 draw the wrapped text at creditsY; stage 2 replaces it with a single centred
     * line.
     */
    private void drawEnding(FrameContext context, Graphics g) {
        g.setClip(0, 0, 240, 320);
        GameScreen.getInstance().drawSprite(context, g, 9, 0, 0);
        switch (this.timer) {
            case 0:
            case 1:
                ImageLoader.drawWrappedText(g, this.creditsText, 10, this.creditsY, 210, 400, 16777215, 5);
                return;
            case 2:
                g.setColor(16777215);
                g.drawString("\u6e38\u620f\u7ed3\u675f", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Stage 0 scrolls 5 pixels per update: from 320 the text reaches 45 after 55 updates and is
     * clamped on the 56th, when it would pass 45. Stage 1 holds for 31 updates and stage 2 for 41,
     * after which the ranking opens if the match has an epilogue, otherwise the mode menu opens.
     */
    private void updateEnding() {
        switch (this.timer) {
            case 0:
                this.creditsY -= 5;
                if (this.creditsY < 45) {
                    this.creditsY = 45;
                    this.timer = 1;
                    this.phase = 0;
                    return;
                }
                break;
            case 1:
                if (this.phase++ >= 30) {
                    this.timer = 2;
                    this.phase = 0;
                    return;
                }
                break;
            case 2:
                if (this.phase++ >= 40) {
                    if (this.progress.hasEpilogue) {
                        GameScreen.getInstance().openRanking();
                        return;
                    }

                    GameScreen.getInstance().openModeMenu(0);
                }
                break;
            default:
                break;
        }

    }
}
