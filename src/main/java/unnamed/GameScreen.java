/*
 * Runs the whole game from one full-screen canvas. A thread runs run(), which repaints about every
 * 60 ms, and each paint calls render, which draws and updates the screen picked by the static
 * state byte. Key events are mapped to small internal codes and queued in two five-slot ring
 * buffers that each screen's update code drains with popKey. Screen changes go through
 * switchSceneFull: it shows a holding screen, prepares resources on a loader thread and sets the
 * next state when done, so the render and loader threads share state, loadProgress and loadTarget.
 * Fights, rankings, settings, help pages and the SMS payment prompt all hang off this state
 * machine.
 */
package unnamed;

import Game.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Fight scene drawn and updated in state 2. It also holds mode, score, kills and the chosen
     * fighters, which the ranking and pre-fight code read.
     */
    public BattleScene battle = new BattleScene();
    /**
     * Set to 5 when a scene switch completes. While it is above 0, render empties both key queues
     * each frame outside states 0 and 21, so keys pressed in the first five frames of a new screen
     * are dropped.
     */
    public int frameCountdown;
    /**
     * Current screen. render reads it on the paint thread; input handlers and the loader thread
     * write it. -1 and values without a case in render draw nothing.
     */
    public static byte state;
    public ResourceBank stage = new ResourceBank();
    public SmsPayment smsHandler;
    /**
     * Counts every render call; drawPressAny uses it modulo 10 to blink its prompt.
     */
    public static int frameCounter;
    public static Font font;
    private int splashFrame;
    /**
     * Length of the logo splash in frames: the first logo shows for the first half, the second
     * until the end.
     */
    private int splashDuration = 50;
    private Image[] splashImages;
    /**
     * Target milliseconds per frame for run(); 60 gives about 16 frames per second.
     */
    public int frameInterval = 60;
    /**
     * Setting this to true makes run() leave its loop after the current frame.
     */
    public boolean finished;
    /**
     * slowdownFrames counts down within one cycle, slowdownRepeats counts the cycles left after
     * the current one, and slowdownIndex is the slowdownTimings row in use.
     */
    private int slowdownFrames;
    private int slowdownRepeats;
    private int slowdownIndex;
    private boolean slowdownActive;
    public static final int[][] slowdownTimings;
    /**
     * Scene number the loader thread switches on; it is written just before the thread starts.
     */
    public byte loadingScene;
    /**
     * State the loader thread sets when it finishes.
     */
    private byte nextState;
    /**
     * When true, the loader thread does not wait for loadProgress to reach loadTarget.
     */
    public boolean skipLoadingBar;
    /**
     * Pixel centre of the last tested attack/body intersection, written by computeCenter.
     */
    public static int focusX;
    public static int focusY;
    private static GameScreen instance;
    /**
     * Held directions: slots 0-3 are up, down, left and right. Each slot holds its code 1-4 while
     * the key is down and 0 after release.
     */
    public int[] keyStates = new int[4];
    /**
     * Code of the latest press; keyReleased and clearKeyHistory reset it to 0.
     */
    public static int lastKey;
    /**
     * Two ring buffers of key codes: channel 0 gets presses, channel 1 gets releases. Head is the
     * next write slot, tail the next read slot, and head equal to tail means empty.
     */
    private static int[][] keyHistory;
    private static int[] keyHistoryHead;
    private static int[] keyHistoryTail;
    public static boolean soundOn;
    /**
     * Highlighted mode-menu row, 0 to 8; it also picks the scrolling description from menuTexts.
     */
    public int menuIndex;
    /**
     * First menu row drawn; drawModeMenu draws nine rows from here.
     */
    private int scrollOffset;
    public String[] menuTexts;
    /**
     * Left x of the scrolling description. scrollWidth is the text's pixel width and tells when
     * the text has left the screen.
     */
    public int scrollX;
    public int scrollWidth;
    /**
     * State restored when the pause screen is closed with key 7.
     */
    public byte pausedState;
    public Image pauseImage;
    public InfoPanel infoPanel;
    public String[] infoLines;
    /**
     * Index into menuLabels for the title above the info panel: 9 for page 0, 10 for page 1.
     */
    private int infoTitleIndex;
    public int infoReturnState;
    private String soundPrompt = "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f";
    public EffectSprite titleSprite;
    /**
     * Ten UI sprites built in the constructor, each set to the animation of its own index;
     * drawSprite moves and draws them.
     */
    public Sprite[] sprites;
    /**
     * Width of one cell of the title-character sheet (resource 16), which is 27 cells wide.
     */
    private int charWidth;
    public Image okBackImage;
    /**
     * loadProgress is the loading-bar fill in pixels; loadTarget is the value the loader thread
     * waits for. The bar track is 155 px wide, which is also the target used by every scene that
     * fills it.
     */
    public int loadProgress;
    public int loadTarget;
    /**
     * Tip for the pre-fight screen, picked from tips by loadTexts.
     */
    private String tipText;
    public String playerTaunt;
    public String enemyTaunt;
    /**
     * Ranking table on screen, 0 or 1.
     */
    public int rankTab;
    /**
     * Three tables, indexed like rankFileNames and battle.mode. Each is a flat array of {id,
     * score, kills} triples sorted by falling score.
     */
    public int[][] rankings;
    public String[] settingNames;
    public String[] difficultyNames;
    public String[] soundNames;
    public int settingsCursor;
    /**
     * When 0 the hidden-role screen shows image 40; any other value shows the text notice.
     */
    public int hiddenRoleNotice;
    /**
     * Frames left idle on the title screen, starting at 30. It is not reset when the trial starts.
     */
    public int introFrames;
    /**
     * x of the trial banner, which scrolls left while bannerShown is true.
     */
    public int bannerX;
    public boolean bannerShown;
    /**
     * Width of the banner image, read once and cached for all instances; 0 means it has not been
     * read yet.
     */
    public static int bannerWidth;
    public Sound audio;
    /**
     * Titles drawn with the character sheet, so every character used must appear in charToIndex.
     * Index 0 is the menu, 6 the ranking, 7 the pre-fight screen, 8 loading, and 9 and 10 the two
     * info pages.
     */
    public static final String[] menuLabels;
    public static final String[] tips;
    /**
     * Record store names for rankings[0], [1] and [2].
     */
    public static final String[] rankFileNames;

    static {
        final int[][] timings = new int[6][];
        timings[0] = new int[] { 170, 170, 1 };
        timings[1] = new int[] { 350, 350, 1 };
        timings[2] = new int[] { 450, 450, 1 };
        timings[3] = new int[] { 150, 150, 8 };
        timings[4] = new int[] { 120, 120, 4 };
        timings[5] = new int[] { 160, 160, 1 };
        // Row i is {frames per cycle, extra cycles} for startSlowdown; only indices 0-5 are valid.
        slowdownTimings = new int[][] { { 3, 0 }, { 8, 0 }, { 8, 0 }, { 2, 8 }, { 2, 4 }, { 3, 0 } };
        GameScreen.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Both key channels start empty, with head and tail at 0.
        GameScreen.keyHistory = new int[2][];
        GameScreen.keyHistoryHead = new int[2];
        GameScreen.keyHistoryTail = new int[2];
        GameScreen.keyHistory[0] = new int[5];
        GameScreen.keyHistoryTail[0] = (GameScreen.keyHistoryHead[0] = 0);
        GameScreen.keyHistory[1] = new int[5];
        GameScreen.keyHistoryTail[1] = (GameScreen.keyHistoryHead[1] = 0);
        menuLabels = new String[] { "主菜单", "故事模式", "争霸模式", "快速模式", "生存模式", "练习模式", "排行榜", "准备战斗", "读取中", "帮助", "关于" };
        tips = new String[] { "78键技能不耗气", "90键技能耗一格气", "123对应跳跃", "技能攻高破绽也大", "要节约用气", "要善于防御", "击飞后能追击" };
        rankFileNames = new String[] { "fight", "survive", "story" };
        GameScreen.bannerWidth = 0;
    }
    
    /**
     * Builds the UI sprites, loads shared images, creates the SMS handler and publishes the
     * instance, then loads the save and starts the music.
     */
    public GameScreen() {
        this.pauseImage = ImageLoader.load("/Image/zanting.png");
        this.sprites = new Sprite[10];
        this.rankings = new int[3][];
        this.introFrames = 30;
        // Sprite i gets animation i from resources 13-15, which is why drawSprite's index also
        // picks what is drawn.
        for (int i = 0 ; i < 10 ; i++ ) {
            this.sprites[i] =  new Sprite();
            this.sprites[i].loadResources(new int[] { 13, 14, 15 });
            this.sprites[i].setAnimation(i, true, false);
        }
        // If resource 16 is not available yet, charWidth stays 0 until scene 1 calls this again.
        this.loadCharImage();
        this.okBackImage = ImageLoader.load("/Image/queding_fanhui.png");
        this.audio = new Sound();
        this.setFullScreenMode(true);
        this.smsHandler = new SmsPayment(GameMIDlet.midlet, this, "sms",
                240, 320);
        // getInstance returns this instance; it is null before the constructor reaches this line.
        GameScreen.instance = this;
        // Runs after instance is set, so getInstance already returns this canvas to anything
        // called from here.
        this.battle.loadSave();
        SpriteManager.getResource(16);
        SpriteManager.getResource(22);
        this.pauseImage = ImageLoader.load("/Image/zanting.png");
        this.audio.playTrack();

    }
    
    public final FrameContext createContext(final Graphics graphics) {
        return ViewFactory.create(graphics);
    }
    
    /**
     * Called once per frame by the paint cycle. Most screens draw and read their input in the same
     * call. Empty cases (1, 11, 13, 18, 25) keep the last picture while another thread or object
     * changes state.
     */
    public final void render(final FrameContext frameContext, final Graphics graphics) {
        graphics.setFont(GameScreen.font);
        GameScreen.frameCounter++;
        // States 0 and 21 are excluded because they are holding screens; the loader sets the
        // countdown to 5 just before it leaves them.
        if (GameScreen.state != 0 && GameScreen.state != 21 && this.frameCountdown > 0) {
            --this.frameCountdown;
            clearKeyHistory();
        }
        switch (GameScreen.state) {
            case 0: {
                this.drawLoading(frameContext, graphics);
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                // The battle is drawn every frame but updated only when no slowdown cycle is
                // holding it. tickSlowdown runs after the check, so the frame on which
                // slowdownFrames reaches 0 is the one that updates.
                this.battle.render(frameContext, graphics);
                if (this.canAct()) {
                    this.battle.update();
                }
                this.tickSlowdown();
                break;
            }
            case 3: {
                this.drawSplash(graphics);
                return;
            }
            case 5: {
                this.drawModeMenu(frameContext, graphics);
                this.updateModeMenu();
                return;
            }
            case 6: {
                this.drawPause(frameContext, graphics);
                this.updatePause();
                return;
            }
            case 7:
            case 8: {
                this.drawInfo(frameContext, graphics);
                // The info screens pass one queued key per frame to the panel; an empty queue
                // gives 0.
                final int key = popKey(0);
                this.infoPanel.handleInput((byte)key);
                return;
            }
            case 9: {
                this.drawSoundPrompt(frameContext, graphics);
                return;
            }
            case 11: {
                return;
            }
            case 12: {
                // Opens the menu at row 0. switchScene replaces state with 0 at once, so this case
                // runs only once.
                this.openModeMenu(0);
                return;
            }
            case 13: {
                return;
            }
            case 14: {
                this.drawPressAny(frameContext, graphics);
                return;
            }
            case 15: {
                this.drawSettings(frameContext, graphics);
                this.updateSettings();
                return;
            }
            case 16: {
                this.drawHiddenRole(frameContext, graphics);
                this.updateHiddenRole();
                return;
            }
            case 18: {
                return;
            }
            case 19: {
                this.drawPreFight(frameContext, graphics);
                return;
            }
            case 20: {
                this.drawRanking(frameContext, graphics);
                this.updateRanking();
                return;
            }
            case 21: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return;
            }
            case 22: {
                // State 22 hands the frame to the Sound object's own draw and update.
                this.audio.render(frameContext, graphics);
                this.audio.update();
                return;
            }
            case 23: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Black screen with a caption while updateIntro starts the demo fight.
                ImageLoader.drawText(graphics, "游戏试玩", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 255, 16777215);
                this.updateIntro();
                return;
            }
            case 24: {
                // ready selects the path: startNextFight clears it and leads to enterGame; setFinished
                // sets it and leads to restartGame.
                if (!this.battle.ready) {
                    this.battle.enterGame();
                    return;
                }
                this.battle.restartGame();
                return;
            }
            case 25: {
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * With splashDuration 50, frames 1-24 draw the first logo, 25-49 the second, and 50 only the
     * white fill. Frame 51 drops the images, empties the key queues, starts the music and moves to
     * the sound prompt (state 9).
     */
    private void drawSplash(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        this.splashFrame++;
        if (this.splashFrame < this.splashDuration / 2) {
            graphics.drawImage(this.splashImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (this.splashFrame < this.splashDuration) {
            graphics.drawImage(this.splashImages[1], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.splashFrame > this.splashDuration) {
            // The logos are released here, so state 3 needs scene 13 to load them again before it
            // is entered.
            this.splashImages = null;
            clearKeyHistory();
            this.audio.playTrack();
            GameScreen.state = 9;
        }
    }
    
    /**
     * Frame loop. repaint plus serviceRepaints paints synchronously, then the thread sleeps for
     * what is left of frameInterval. Example: a 25 ms frame sleeps 35 ms, and a frame of 60 ms or
     * more does not sleep. An error in yield or sleep is ignored for that frame; any other
     * exception prints its stack trace and ends the loop.
     */
    public final void run() {
        try {
            while (!this.finished) {
                final long frameStart = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                try {
                    Thread.yield();
                    final long now = System.currentTimeMillis();
                    if (now - frameStart < this.frameInterval) {
                        Thread.sleep(this.frameInterval - (now - frameStart));
                    }
                }
                catch (Exception ex2) {}
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * slowdownTimings[i] holds {frames per cycle, extra cycles}. Actions 4 and 5 cannot be replaced
     * while active; other calls restart the action immediately.
     */
    public final void startSlowdown(final int slowdownIndex) {
        // A running action 4 or 5 shields itself: new calls are ignored until tickSlowdown clears
        // slowdownActive.
        if (this.slowdownActive && (this.slowdownIndex == 4 || this.slowdownIndex == 5)) {
            return;
        }
        // Example with row 3 {2, 8}: each cycle skips two battle updates and then runs one. Nine
        // cycles in all give 27 frames at a third of normal speed.
        this.slowdownActive = true;
        this.slowdownIndex = slowdownIndex;
        this.slowdownFrames = GameScreen.slowdownTimings[slowdownIndex][0];
        this.slowdownRepeats = GameScreen.slowdownTimings[slowdownIndex][1];
    }
    
    /**
     * Row 0 {3, 0} as an example: the first three frames skip the update and the fourth runs it,
     * after which tickSlowdown ends the slowdown.
     */
    private boolean canAct() {
        return !this.slowdownActive || this.slowdownFrames == 0;
    }
    
    /**
     * Counts the cycle down. When the count drops below 0, either the cycle length is reloaded
     * from slowdownTimings and one repeat is used, or the slowdown ends because no repeats remain.
     */
    private void tickSlowdown() {
        if (!this.slowdownActive) {
            return;
        }
        --this.slowdownFrames;
        if (this.slowdownFrames < 0) {
            if (this.slowdownRepeats > 0) {
                this.slowdownFrames = GameScreen.slowdownTimings[this.slowdownIndex][0];
                --this.slowdownRepeats;
            }
            else {
                this.slowdownActive = false;
            }
        }
    }
    
    public final void hideNotify() {
        // Hiding the canvas pauses the game in every state except 25.
        if (GameScreen.state != 25) {
            this.pauseGame();
        }
    }
    
    public final void showNotify() {
    }
    
    public final void switchScene(final int scene, final byte nextState) {
        // Holding state 0 means the loading bar is shown while the loader works.
        this.switchSceneFull(scene, nextState, (byte)0);
    }
    
    public final void switchSceneFull(final int scene, final byte targetState, final byte holdingState) {
        // scene picks what the loader thread prepares. targetState is the state entered afterwards
        // (-1 keeps the current state). holdingState is the state shown meanwhile: 0 draws the
        // loading bar, 19 the pre-fight screen, 21 a black screen.
        switch (scene) {
            // Scenes in this list never wait for the bar. They can therefore use a holding state
            // that does not advance loadProgress, such as the black screen 21.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13: {
                this.skipLoadingBar = true;
                break;
            }
            default: {
                this.skipLoadingBar = false;
                break;
            }
        }
        // The current state is read here, before holdingState replaces it below, so -1 returns to
        // the screen that made the call.
        if (targetState == -1) {
            this.nextState = GameScreen.state;
        }
        else {
            this.nextState = targetState;
        }
        // Cached sprite resources are dropped unless the target is an info page (7, 8) or the
        // battle (2).
        if (targetState != 7 && targetState != 8) {
            if (targetState != 2) {
                SpriteManager.clearResources();
            }
        }
        this.loadingScene = (byte)scene;
        GameScreen.state = holdingState;
        // Labels and the tip are picked here, before the thread starts, so the pre-fight screen
        // has them from its first frame.
        this.loadTexts();
        // The loader thread does the scene's work and waits for the bar if needed. It then resets
        // the bar, empties the key queues, sets frameCountdown and makes nextState the new state,
        // while render keeps drawing the holding state.
        new Thread() {
            public final void run() {
                switch (GameScreen.this.loadingScene) {
                    // Scene 0 has no break, so after stopping the music it also runs scene 11's
                    // step and preloads image 40.
                    case 0: {
                        GameScreen.this.audio.stopTrack();
                        GameScreen.this.loadTarget = 155;
                    }
                    case 11: {
                        preloadHiddenImage();
                        GameScreen.this.loadTarget = 155;
                        break;
                    }
                    case 1: {
                        SpriteManager.getResource(26);
                        GameScreen.this.loadCharImage();
                        GameScreen.this.loadTarget = 155;
                        // Descriptions match menu rows 0-6; rows 7 to 9 have empty text.
                        GameScreen.this.menuTexts = new String[] { "挑战所有武将，成为一代霸者", "连续战斗，战胜后少量回复生命，至死方休", "一次和一名武将战斗", "无限气血的练习模式", "记录最佳战斗成绩", "游戏设置", "操作说明", "", "", "" };
                        // scrollWidth is measured here only on first use; after that
                        // updateModeMenu measures it whenever the row changes.
                        if (GameScreen.this.scrollWidth == 0 && GameScreen.this.menuIndex < 7) {
                            GameScreen.this.scrollWidth = GameScreen.font.stringWidth(GameScreen.this.menuTexts[GameScreen.this.menuIndex]);
                        }
                        break;
                    }
                    case 2: {
                        BattleScene.preloadSelectImages();
                        GameScreen.this.loadTarget = 155;
                        break;
                    }
                    case 4: {
                        SpriteManager.getResource(17);
                        GameScreen.this.infoLines = TextLoader.loadLines("/info");
                        GameScreen.this.infoPanel = new InfoPanel();
                        GameScreen.this.infoTitleIndex = 9;
                        // Panel height is 250 rounded down to whole lines of font height plus 2,
                        // then plus 4. Example: font height 12 gives 14 px lines and 250 / 14 = 17
                        // lines, so 17 * 14 + 4 = 242.
                        GameScreen.this.infoPanel.open(8, 40, 224, 250 / (GameScreen.font.getHeight() + 2) * (GameScreen.font.getHeight() + 2) + 4, GameScreen.font, GameScreen.this.infoLines[0], 16777215, true, true);
                        GameScreen.this.loadTarget = 155;
                        break;
                    }
                    case 5: {
                        SpriteManager.getResource(17);
                        GameScreen.this.infoLines = TextLoader.loadLines("/info");
                        GameScreen.this.infoTitleIndex = 10;
                        GameScreen.this.infoPanel = new InfoPanel();
                        GameScreen.this.infoPanel.open(8, 40, 224, 250 / (GameScreen.font.getHeight() + 2) * (GameScreen.font.getHeight() + 2) + 4, GameScreen.font, GameScreen.this.infoLines[1], 16777215, true, true);
                        GameScreen.this.loadTarget = 155;
                        break;
                    }
                    case 6: {
                        // The target is raised to 77 before the sprite load and to 155 after it.
                        // Scene 6 is in the skip list, so nothing waits on either value.
                        GameScreen.this.loadTarget = 77;
                        GameScreen.this.titleSprite = new EffectSprite();
                        GameScreen.this.titleSprite.loadResources(new int[] { 47, 48, 49 });
                        GameScreen.this.loadTarget = 155;
                        break;
                    }
                    case 8: {
                        // Scene 8 waits for the bar, so its holding screen has to advance
                        // loadProgress: the loading bar adds 10 per frame and the pre-fight screen
                        // adds 7.
                        GameScreen.this.battle.setupBattle();
                        GameScreen.this.loadTarget = 155;
                        break;
                    }
                    case 9: {
                        // Records the last fight in the rankings and loads the ranking images
                        // before state 20 appears.
                        GameScreen.this.finishFight();
                        GameScreen.this.loadTarget = 155;
                        break;
                    }
                    case 10: {
                        GameScreen.this.loadSettingTexts();
                        GameScreen.this.loadTarget = 155;
                        break;
                    }
                    case 12: {
                        // Scene 12 sets no target and is in the skip list, so the thread goes
                        // straight on.
                        preloadImages();
                        break;
                    }
                    case 13: {
                        GameScreen.this.splashImages = new Image[2];
                        GameScreen.this.splashImages[0] = ImageLoader.load("/logo_0.png");
                        GameScreen.this.splashImages[1] = ImageLoader.load("/logo_1.png");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // wait until the loading bar has caught up with the target
                while (GameScreen.this.loadProgress < GameScreen.this.loadTarget && !GameScreen.this.skipLoadingBar) {
                    // The loop ends only after the render thread has advanced loadProgress. With
                    // target 155 and steps of 10 that takes 16 frames, about one second at 60 ms
                    // per frame.
                    System.out.print("");
                }
                // Both are reset to 0 so the next loading bar starts empty.
                GameScreen.this.loadTarget = 0;
                GameScreen.this.loadProgress = 0;
                clearKeyHistory();
                GameScreen.this.frameCountdown = 5;
                // Set last, so everything the scene prepared is in place when render first uses
                // the new state.
                GameScreen.state = GameScreen.this.nextState;
            }
        }.start();
    }
    
    /**
     * Tests the attacker's box from attackBox against the target's box from
     * bodyBox. Positions are fixed point with 10 fraction bits, so ">> 10" gives pixels (posX
     * 51200 is x 50). The vertical edges also add offsetY. The result is false when the target
     * has hitStop > 0, when the attacker is inactive, or when the target is intangible.
     */
    public static boolean collides(final Sprite attacker, final Sprite target) {
        final int attackLeft = (attacker.posX >> 10) + attacker.attackBox(0, attacker.mirrored);
        final int attackTop = (attacker.posY >> 10) + attacker.attackBox(1, attacker.mirrored) + (attacker.offsetY >> 10);
        final int attackRight = (attacker.posX >> 10) + attacker.attackBox(2, attacker.mirrored);
        final int attackBottom = (attacker.posY >> 10) + attacker.attackBox(3, attacker.mirrored) + (attacker.offsetY >> 10);
        final int bodyLeft = (target.posX >> 10) + target.bodyBox(0, target.mirrored);
        final int bodyTop = (target.posY >> 10) + target.bodyBox(1, target.mirrored) + (target.offsetY >> 10);
        final int bodyRight = (target.posX >> 10) + target.bodyBox(2, target.mirrored);
        final int bodyBottom = (target.posY >> 10) + target.bodyBox(3, target.mirrored) + (target.offsetY >> 10);
        // A target with hitStop above 0 is skipped even when the boxes overlap.
        if (target.hitStop > 0) {
            return false;
        }
        if (attacker.active && !target.intangible) {
            // focusX and focusY are updated before the overlap test for every active attacker
            // against a tangible target, so they change even on a miss.
            computeCenter(attackLeft, attackTop, attackRight, attackBottom, bodyLeft, bodyTop, bodyRight, bodyBottom);
            return hasOverlap(attackLeft, attackTop, attackRight, attackBottom, bodyLeft, bodyTop, bodyRight, bodyBottom);
        }
        return false;
    }
    
    /**
     * Tests the two body boxes with the same pixel conversion as collides, but ignores hitStop,
     * active and intangible and leaves focusX and focusY untouched.
     */
    public static boolean bodiesCollide(final Sprite first, final Sprite second) {
        return hasOverlap((first.posX >> 10) + first.bodyBox(0, first.mirrored), (first.posY >> 10) + first.bodyBox(1, first.mirrored) + (first.offsetY >> 10), (first.posX >> 10) + first.bodyBox(2, first.mirrored), (first.posY >> 10) + first.bodyBox(3, first.mirrored) + (first.offsetY >> 10), (second.posX >> 10) + second.bodyBox(0, second.mirrored), (second.posY >> 10) + second.bodyBox(1, second.mirrored) + (second.offsetY >> 10), (second.posX >> 10) + second.bodyBox(2, second.mirrored), (second.posY >> 10) + second.bodyBox(3, second.mirrored) + (second.offsetY >> 10));
    }
    
    /**
     * Centre of the intersection of the two boxes. Example: x spans 10-30 and 20-50 give left 20
     * and right 30, so focusX = 20 + (10 >> 1) = 25. When the boxes do not overlap, the point lies
     * between them.
     */
    private static void computeCenter(final int left1, final int top1, final int right1, final int bottom1, final int left2, final int top2, final int right2, final int bottom2) {
        final int left = (left2 > left1) ? left2 : left1;
        final int top = (top2 > top1) ? top2 : top1;
        final int right = (right2 < right1) ? right2 : right1;
        final int bottom = (bottom2 < bottom1) ? bottom2 : bottom1;
        GameScreen.focusX = left + (right - left >> 1);
        GameScreen.focusY = top + (bottom - top >> 1);
    }
    
    private static boolean hasOverlap(final int left1, final int top1, final int right1, final int bottom1, final int left2, final int top2, final int right2, final int bottom2) {
        // The boxes must overlap by at least 2 px on each axis, since right1 - 1 >= left2 + 1
        // means right1 - left2 >= 2. Example: right1 30 with left2 28 passes, left2 29 fails. A
        // box whose left equals its right and whose top equals its bottom never overlaps anything.
        return left2 + 1 <= right1 - 1 && left1 + 1 <= right2 - 1 && top2 + 1 <= bottom1 - 1 && top1 + 1 <= bottom2 - 1 && (left1 != right1 || top1 != bottom1) && (left2 != right2 || top2 != bottom2);
    }
    
    public static GameScreen getInstance() {
        return GameScreen.instance;
    }
    
    private boolean isLoadingShown() {
        return GameScreen.state == 0;
    }
    
    /**
     * Turns a raw key code into the internal codes 1 up, 2 down, 3 left, 4 right and 5 fire. 6 and
     * 7 are the bottom-left and bottom-right choices, matching the labels drawBackButton and
     * drawSoundPrompt place on those corners. The MIDP game actions are tried first.
     */
    private int mapKeyCode(final int keyCode) {
        // A direction or fire found through getGameAction wins. Any exception it throws is ignored
        // and the raw code is checked below instead.
        try {
            switch (this.getGameAction(keyCode)) {
                case Canvas.DOWN:
                case Canvas.KEY_NUM8: {
                    return 2;
                }
                case Canvas.FIRE:
                case Canvas.KEY_NUM5: {
                    return 5;
                }
                case Canvas.LEFT:
                case Canvas.KEY_NUM4: {
                    return 3;
                }
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6: {
                    return 4;
                }
                case Canvas.UP:
                case Canvas.KEY_NUM2: {
                    return 1;
                }
            }
        }
        catch (Exception ex) {}
        // Numeric keys '2', '4', '6', '8' and '5' (codes 50..56) map like the directions and fire.
        // '0', '1', '3', '7', '9', '*' and '#' are returned as their raw codes, so callers compare
        // against those values. Any other code yields 0.
        switch (keyCode) {
            default: {
                switch (keyCode) {
                    // These raw codes count as the bottom-right choice, 7.
                    case -21:
                    case -7:
                    case 21: {
                        return 7;
                    }
                    // Raw codes 20 and 5 count as fire.
                    case 20:
                    case 5: {
                        return 5;
                    }
                    // These raw codes count as the bottom-left choice, 6.
                    case -22:
                    case -6:
                    case 22: {
                        return 6;
                    }
                    default: {
                        return 0;
                    }
                }
            }
            case Canvas.KEY_NUM2: {
                return 1;
            }
            case Canvas.KEY_NUM4: {
                return 3;
            }
            case Canvas.KEY_NUM6: {
                return 4;
            }
            case Canvas.KEY_NUM8: {
                return 2;
            }
            case Canvas.KEY_NUM5: {
                return 5;
            }
            case Canvas.KEY_STAR:
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9: {
                return keyCode;
            }
        }
    }
    
    public final void keyPressed(final int keyCode) {
        // While state 0 shows the loading bar, presses are ignored entirely.
        if (this.isLoadingShown()) {
            return;
        }
        GameScreen.lastKey = this.mapKeyCode(keyCode);
        // Direction presses also latch into keyStates, so held keys can be read without the queue.
        switch (GameScreen.lastKey) {
            case 1: {
                this.keyStates[0] = GameScreen.lastKey;
                break;
            }
            case 2: {
                this.keyStates[1] = GameScreen.lastKey;
                break;
            }
            case 3: {
                this.keyStates[2] = GameScreen.lastKey;
                break;
            }
            case 4: {
                this.keyStates[3] = GameScreen.lastKey;
                break;
            }
        }
        // In a running fight (battle.state 0), the left choice opens the option list and the right
        // choice pauses; neither reaches the queue.
        if (GameScreen.state == 2 && this.battle.state == 0) {
            if (GameScreen.lastKey == 6) {
                this.battle.openOptionList();
                return;
            }
            if (GameScreen.lastKey == 7) {
                this.pauseGame();
                return;
            }
        }
        // Every other press goes into channel 0 for the screens' popKey calls.
        pushKey(0, GameScreen.lastKey);
    }
    
    /**
     * Clears the released direction, records the release in channel 1 and resets lastKey. Unlike
     * keyPressed it also runs while the loading bar is shown, and a code of 0 queues 0.
     */
    public final void keyReleased(final int keyCode) {
        GameScreen.lastKey = this.mapKeyCode(keyCode);
        switch (GameScreen.lastKey) {
            case 1: {
                this.keyStates[0] = 0;
                break;
            }
            case 2: {
                this.keyStates[1] = 0;
                break;
            }
            case 3: {
                this.keyStates[2] = 0;
                break;
            }
            case 4: {
                this.keyStates[3] = 0;
                break;
            }
        }
        pushKey(1, GameScreen.lastKey);
        GameScreen.lastKey = 0;
    }
    
    /**
     * Empties both queues by setting head and tail to 0; the stored values stay but can no longer
     * be read.
     */
    public static void clearKeyHistory() {
        GameScreen.lastKey = 0;
        GameScreen.keyHistoryTail[0] = (GameScreen.keyHistoryHead[0] = 0);
        GameScreen.keyHistoryTail[1] = (GameScreen.keyHistoryHead[1] = 0);
    }
    
    // ring buffer of five keys; a full buffer drops the oldest entry
    private static void pushKey(final int channel, final int key) {
        // Because head equal to tail means empty, at most four keys are held. Example: five pushes
        // into an empty channel move head to 1, 2, 3, 4, 0. The last push makes head equal tail 0,
        // so tail moves to 1 and the first key is lost.
        GameScreen.keyHistory[channel][GameScreen.keyHistoryHead[channel]] = key;
        ++GameScreen.keyHistoryHead[channel];
        if (GameScreen.keyHistoryHead[channel] >= 5) {
            GameScreen.keyHistoryHead[channel] = 0;
        }
        if (GameScreen.keyHistoryHead[channel] == GameScreen.keyHistoryTail[channel]) {
            ++GameScreen.keyHistoryTail[channel];
            if (GameScreen.keyHistoryTail[channel] >= 5) {
                GameScreen.keyHistoryTail[channel] = 0;
            }
        }
    }
    
    /**
     * Returns the oldest queued key of the channel and advances tail, or returns 0 when the
     * channel is empty. An unmapped key is also queued as 0, so callers cannot tell the two cases
     * apart.
     */
    public static int popKey(final int channel) {
        if (GameScreen.keyHistoryHead[channel] == GameScreen.keyHistoryTail[channel]) {
            return 0;
        }
        final int key = GameScreen.keyHistory[channel][GameScreen.keyHistoryTail[channel]];
        GameScreen.keyHistoryTail[channel] = GameScreen.keyHistoryTail[channel] + 1;
        if (GameScreen.keyHistoryTail[channel] == 5) {
            GameScreen.keyHistoryTail[channel] = 0;
        }
        return key;
    }
    
    /**
     * Draws the background, the title, nine menu rows and the scrolling description. Rows are 20
     * px apart from y 50; each row's label cell sits 3 px lower and is centred horizontally.
     */
    private void drawModeMenu(final FrameContext frameContext, final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawSprite(frameContext, graphics, 9, 0, 0);
        this.drawTitle(frameContext, graphics, GameScreen.menuLabels[0]);
        final Image image = (Image)SpriteManager.loadResource(26, true);
        // Sheet 26 has 18 cells: rows 0-8 use cells 0-8, and the highlighted row uses its cell
        // plus 9. Dividing the width by 18 gives the cell width used for centring.
        final int cellWidth = image.getWidth() / 18;
        for (int i = this.scrollOffset; i < this.scrollOffset + 9; ++i) {
            final Sprite sprite = this.sprites[4];
            sprite.posX = 55 << 10;
            sprite.posY = 50 + (i - this.scrollOffset) * 20 << 10;
            this.sprites[4].draw(frameContext);
            ImageLoader.drawFrame(frameContext, graphics, 240 - cellWidth >> 1, 53 + (i - this.scrollOffset) * 20, Graphics.TOP | Graphics.LEFT, image, i + ((i == this.menuIndex) ? 9 : 0), 18, 0);
        }
        graphics.setColor(16777215);
        graphics.drawString(this.menuTexts[this.menuIndex], this.scrollX, 250, Graphics.TOP | Graphics.LEFT);
        // The button sits at the bottom left with cell 0, matching key 6, which selects a row in
        // updateModeMenu.
        this.drawBackButton(frameContext, graphics, 0, true);
    }
    
    /**
     * Scrolls the description 7 px left per frame and restarts it at x 240 once its right end
     * passes x 0, then handles one queued key.
     */
    private void updateModeMenu() {
        this.scrollX -= 7;
        if (this.scrollX + this.scrollWidth < 0) {
            this.scrollX = 240;
        }
        final int key = popKey(0);
        switch (key) {
            case 3:
            case 1: {
                // Up and left move to the previous row, stopping at 0. Each change restarts the
                // text from the right edge with its new width.
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                    this.scrollX = 240;
                    this.scrollWidth = GameScreen.font.stringWidth(this.menuTexts[this.menuIndex]);
                    return;
                }
                break;
            }
            case 4:
            case 2: {
                // Down and right move to the next row, stopping at 8.
                if (this.menuIndex < 8) {
                    ++this.menuIndex;
                    this.scrollX = 240;
                    this.scrollWidth = GameScreen.font.stringWidth(this.menuTexts[this.menuIndex]);
                    return;
                }
                break;
            }
            // Fire, a raw '5' and the bottom-left choice all select the row.
            case Canvas.KEY_NUM5:
            case 6:
            case 5: {
                switch (this.menuIndex) {
                    case 0: {

                        // Rows 0 to 3 set battle.mode to the row number and show a black screen
                        // while the SMS request runs on its own thread, so render keeps going. If
                        // request returns true, the key state is released and the handler reset;
                        // otherwise the menu texts are dropped and character select opens.
                        GameScreen.state = 21;
                        this.battle.mode = 0;
                        new Thread() {
                            public final void run() {
                                if (GameScreen.this.smsHandler.request(1, "资费提示\r\n一次性激活游戏，永久使用，共6破解，2破解/条,不含通信费。天下风云话三国，横刀立马，长啸万里江山。用横扫千军的气魄，力敌万人过关斩将。乱世起风云，成败皆在你手。畅快淋漓超酷格斗赶快下载！客服电话：010-00000000\r\n", 3, 0, -1, null, true, false)) {
                                    GameScreen.this.keyReleased(0);
                                    GameScreen.this.smsHandler.reset(GameScreen.this.smsHandler);
                                    return;
                                }
                                GameScreen.this.menuTexts = null;
                                GameScreen.this.battle.openCharacterSelect();
                            }
                        }.start();
                        return;
                    }
                    case 1: {
                        GameScreen.state = 21;
                        this.battle.mode = 1;
                        new Thread() {
                            public final void run() {
                                if (GameScreen.this.smsHandler.request(1, "资费提示\r\n一次性激活游戏，永久使用，共6破解，2破解/条,不含通信费。天下风云话三国，横刀立马，长啸万里江山。用横扫千军的气魄，力敌万人过关斩将。乱世起风云，成败皆在你手。畅快淋漓超酷格斗赶快下载！客服电话：010-00000000\r\n", 3, 0, -1, null, true, false)) {
                                    GameScreen.this.keyReleased(0);
                                    GameScreen.this.smsHandler.reset(GameScreen.this.smsHandler);
                                    return;
                                }
                                GameScreen.this.menuTexts = null;
                                GameScreen.this.battle.openCharacterSelect();
                            }
                        }.start();
                        return;
                    }
                    case 2: {
                        GameScreen.state = 21;
                        this.battle.mode = 2;
                        new Thread() {
                            public final void run() {
                                if (GameScreen.this.smsHandler.request(1, "资费提示\r\n一次性激活游戏，永久使用，共6破解，2破解/条,不含通信费。天下风云话三国，横刀立马，长啸万里江山。用横扫千军的气魄，力敌万人过关斩将。乱世起风云，成败皆在你手。畅快淋漓超酷格斗赶快下载！客服电话：010-00000000\r\n", 3, 0, -1, null, true, false)) {
                                    GameScreen.this.keyReleased(0);
                                    GameScreen.this.smsHandler.reset(GameScreen.this.smsHandler);
                                    return;
                                }
                                GameScreen.this.menuTexts = null;
                                GameScreen.this.battle.openCharacterSelect();
                            }
                        }.start();
                        return;
                    }
                    case 3: {
                        GameScreen.state = 21;
                        this.battle.mode = 3;
                        new Thread() {
                            public final void run() {
                                if (GameScreen.this.smsHandler.request(1, "资费提示\r\n一次性激活游戏，永久使用，共6破解，2破解/条,不含通信费。天下风云话三国，横刀立马，长啸万里江山。用横扫千军的气魄，力敌万人过关斩将。乱世起风云，成败皆在你手。畅快淋漓超酷格斗赶快下载！客服电话：010-00000000\r\n", 3, 0, -1, null, true, false)) {
                                    GameScreen.this.keyReleased(0);
                                    GameScreen.this.smsHandler.reset(GameScreen.this.smsHandler);
                                    return;
                                }
                                GameScreen.this.menuTexts = null;
                                GameScreen.this.battle.openCharacterSelect();
                            }
                        }.start();
                        return;
                    }
                    case 4: {
                        // Score and kills are zeroed and mode set to 0 before opening rankings,
                        // because the ranking scene runs finishFight, which inserts that entry
                        // into table 0. With score 0 the entry is added only if a stored score is
                        // below 0.
                        getInstance().battle.score = 0;
                        getInstance().battle.kills = 0;
                        getInstance().battle.mode = 0;
                        this.openRanking();
                        return;
                    }
                    case 5: {
                        this.openSettings();
                        return;
                    }
                    case 6: {
                        // The current state is passed as infoReturnState.
                        this.openInfo(0, GameScreen.state);
                        return;
                    }
                    case 7: {
                        this.openInfo(1, GameScreen.state);
                        return;
                    }
                    case 8: {
                        // State -1 has no case in render, so nothing updates while notifyDestroyed
                        // runs on its own thread.
                        GameScreen.state = -1;
                        new Thread() {
                            public final void run() {
                                GameMIDlet.getInstance().notifyDestroyed();
                            }
                        }.start();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Sets the row to highlight and restarts the description scroll. Scene 1 then reloads the menu
     * sheet, the character sheet and the texts behind the loading bar.
     */
    public final void openModeMenu(final int menuIndex) {
        this.menuIndex = menuIndex;
        this.scrollX = 240;
        // the trial stops the music; the menu plays it again when sound is on
        this.audio.playTrack();
        this.switchScene(1, (byte)5);
        clearKeyHistory();
    }
    
    /**
     * Returns to the menu keeping menuIndex and scrollX, without the music call that openModeMenu
     * makes.
     */
    public final void reopenMenu() {
        this.switchScene(1, (byte)5);
        clearKeyHistory();
    }
    
    private void pauseGame() {
        // Already paused, or in the mode menu, leaves pausedState alone so it is not overwritten
        // with 6.
        if (GameScreen.state != 6 && GameScreen.state != 5) {
            this.pausedState = GameScreen.state;
            GameScreen.state = 6;
        }
    }
    
    /**
     * The pause image sits just above the screen centre, with the back button at the bottom right.
     */
    private void drawPause(final FrameContext frameContext, final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawSprite(frameContext, graphics, 9, 0, 0);
        graphics.drawImage(this.pauseImage, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        this.drawBackButton(frameContext, graphics, 1, false);
    }
    
    private void updatePause() {
        // Only the right choice (7) resumes, restoring pausedState; other keys are dropped.
        switch (popKey(0)) {
            case 7: {
                GameScreen.state = this.pausedState;
            }
            default: {}
        }
    }
    
    /**
     * Page 0 loads scene 4 into state 7 and any other page loads scene 5 into state 8, both behind
     * the black screen. infoReturnState is only stored here.
     */
    public final void openInfo(final int infoPage, final int infoReturnState) {
        this.infoReturnState = infoReturnState;
        if (infoPage == 0) {
            this.switchSceneFull(4, (byte)7, (byte)21);
        }
        else {
            this.switchSceneFull(5, (byte)8, (byte)21);
        }
        clearKeyHistory();
    }
    
    /**
     * After this, drawInfo must not run until scene 4 or 5 builds a new panel.
     */
    public final void clearInfoPanel() {
        this.infoPanel = null;
    }
    
    private void drawInfo(final FrameContext frameContext, final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawSprite(frameContext, graphics, 9, 0, 0);
        this.drawTitle(frameContext, graphics, GameScreen.menuLabels[this.infoTitleIndex]);
        this.infoPanel.draw(graphics);
        // The full-screen clip is set again after the panel draws, so the back button is drawn
        // whatever clip the panel left.
        graphics.setClip(0, 0, 240, 320);
        this.drawBackButton(frameContext, graphics, 1, false);
    }
        
    /**
     * The question is centred, with the two choices in the bottom corners: key 6 (left) turns
     * sound on and key 7 (right) turns it off. Either way the music call is made and scene 6 loads
     * the title sprite behind a black screen before state 14.
     */
    private void drawSoundPrompt(final FrameContext frameContext, final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawSprite(frameContext, graphics, 9, 0, 0);
        ImageLoader.drawText(graphics, this.soundPrompt, 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0, 16777215);
        ImageLoader.drawText(graphics, "\u5f00", 2, 317, Graphics.BOTTOM | Graphics.LEFT, 0, 16777215);
        ImageLoader.drawText(graphics, "\u5173", 238, 317, Graphics.BOTTOM | Graphics.RIGHT, 0, 16777215);
        final int key = popKey(0);
        if (key != 0) {
            switch (key) {
                case 6: {
                    GameScreen.soundOn = true;
                    this.audio.playTrack();
                    this.switchSceneFull(6, (byte) 14, (byte) 21);
                    return;
                }
                case 7: {
                    GameScreen.soundOn = false;
                    this.audio.playTrack();
                    this.switchSceneFull(6, (byte) 14, (byte) 21);
                    break;
                }
            }
        }
    }
    
    /**
     * Plays the title sprite and switches it to animation 1 once the current one finishes. The
     * prompt blinks: it shows while frameCounter % 10 is 0-4 and hides for 5-9.
     */
    private void drawPressAny(final FrameContext frameContext, final Graphics graphics) {
        this.titleSprite.draw(frameContext);
        this.titleSprite.update();
        if (this.titleSprite.animDone) {
            this.titleSprite.setAnimation(1, true, false);
        }
        if (GameScreen.frameCounter % 10 < 5) {
            ImageLoader.drawText(graphics, "按任意键开始", 120, 276, Graphics.BOTTOM | Graphics.HCENTER, 0, 16777215);
        }
        // Any key frees the title sprite and opens the menu. Otherwise introFrames counts up from
        // 30, and once it passes 100, 71 frames later, scene 0 loads the trial into state 23.
        final int key = popKey(0);
        if (key != 0) {
            this.releaseTitle();
            this.openModeMenu(0);
        }
        // Left alone for about four seconds, the title gives way to the trial.
        else if (++this.introFrames > 100) {
            this.releaseTitle();
            this.switchScene(0, (byte) 23);
        }
    }
    
    /**
     * titleSprite is null afterwards, so state 14 needs scene 6 to build it again before it is
     * entered.
     */
    private void releaseTitle() {
        this.titleSprite.release();
        this.titleSprite = null;
    }
    
    /**
     * Sprite index is a fixed UI element, moved to pixel (x, y) in fixed point before drawing.
     */
    public final void drawSprite(final FrameContext frameContext, final Graphics graphics, final int index, final int x, final int y) {
        
        final Sprite sprite = this.sprites[index];
        sprite.posX = x<< 10;
        sprite.posY = y<< 10;
       
        this.sprites[index].draw(frameContext);
    }
    
    /**
     * Measures the 27-cell character sheet; for example, a 432 px sheet gives charWidth 16. If
     * resource 16 is missing, charWidth keeps its old value.
     */
    public final void loadCharImage() {
        SpriteManager.getResource(16);
        if (SpriteManager.getResource(16) == null) {
            return;
        }
        final Image image = (Image)SpriteManager.getResource(16);
        this.charWidth = image.getWidth() / 27;
    }
    
    private static void drawCharCell(final FrameContext frameContext, final Graphics graphics, final int x, final int y, final int cell) {
        // Draws the given cell of the 27-cell character sheet at (x, y), anchored at its top-left
        // corner.
        ImageLoader.drawFrame(frameContext, graphics, x, y, Graphics.TOP | Graphics.LEFT, (Image)SpriteManager.loadResource(16, true), cell, 27, 0);
    }
    
    // cell index of a title character in the character sheet
    private static int charToIndex(final char c) {
        switch (c) {
            case '\u4e2d': {
                return 18;
            }
            case '\u4e3b': {
                return 2;
            }
            case '\u4e60': {
                return 6;
            }
            case '\u4e89': {
                return 13;
            }
            case '\u4e8e': {
                return 24;
            }
            case '\u5173': {
                return 23;
            }
            case '\u51c6': {
                return 21;
            }
            case '\u52a9': {
                return 26;
            }
            case '\u5355': {
                return 1;
            }
            case '\u53d6': {
                return 17;
            }
            case '\u5907': {
                return 22;
            }
            case '\u5b58': {
                return 8;
            }
            case '\u5e2e': {
                return 25;
            }
            case '\u5f0f': {
                return 14;
            }
            case '\u5feb': {
                return 11;
            }
            case '\u6218': {
                return 19;
            }
            case '\u6392': {
                return 5;
            }
            case '\u6597': {
                return 20;
            }
            case '\u699c': {
                return 3;
            }
            case '\u6a21': {
                return 15;
            }
            case '\u751f': {
                return 9;
            }
            case '\u7ec3': {
                return 7;
            }
            case '\u83dc': {
                return 0;
            }
            case '\u884c': {
                return 4;
            }
            case '\u8bfb': {
                return 16;
            }
            case '\u901f': {
                return 10;
            }
            case '\u9738': {
                return 12;
            }
            // Characters not in the sheet give -1, which drawText passes on unchanged as the cell.
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Draws text from sheet cells, placing each character charWidth + gap to the right of the one
     * before.
     */
    private void drawText(final FrameContext frameContext, final Graphics graphics, final String text, final int x, final int y, final int gap) {
        for (int i = 0; i < text.length(); ++i) {
            drawCharCell(frameContext, graphics, x + i * (this.charWidth + gap), y, charToIndex(text.charAt(i)));
        }
    }
    
    /**
     * Example: a 3-character title with charWidth 16 and gap 4 is 3 * 16 + 2 * 4 = 56 px wide. An
     * empty string gives -gap.
     */
    private int textWidth(final String text, final int gap) {
        return text.length() * this.charWidth + (text.length() - 1) * gap;
    }
    
    public final void drawTitle(final FrameContext frameContext, final Graphics graphics, final String title) {
        this.drawSprite(frameContext, graphics, 1, 12, 9);
        // Subtraction binds before the shift, so this is (240 - width) / 2; the 56 px title above
        // starts at x 92.
        this.drawText(frameContext, graphics, title, 240 - this.textWidth(title, 4) >> 1, 17, 4);
    }
    
    public final void drawBackButton(final FrameContext frameContext, final Graphics graphics, final int cell, final boolean atLeft) {
        final Sprite sprite = this.sprites[6];
        // atLeft places the button at the bottom left, otherwise at the bottom right. cell picks
        // one of the 2 cells of the image.
        sprite.posX = (atLeft ? 3 : 183) << 10;
        sprite.posY = 294 << 10;
       
        this.sprites[6].draw(frameContext);
        // Left labels are anchored by their left edge at x 9 and right labels by their right edge
        // at x 231, both by their bottom at y 313.
        ImageLoader.drawFrame(frameContext, graphics, atLeft ? 9 : 231, 313, atLeft ? (Graphics.BOTTOM | Graphics.LEFT) : (Graphics.BOTTOM | Graphics.RIGHT), this.okBackImage, cell, 2, 0);
    }
    
    /**
     * Taunts follow the two chosen fighters, selectedA for the top row and selectedB for the
     * bottom; the tip is picked with ImageLoader.random over the tips indices.
     */
    private void loadTexts() {
        this.playerTaunt = BattleScene.randomTaunt(this.battle.selectedA);
        this.enemyTaunt = BattleScene.randomTaunt(this.battle.selectedB);
        this.tipText = GameScreen.tips[ImageLoader.random(0, GameScreen.tips.length - 1)];
    }
    
    /**
     * Advances the bar 10 px per frame while it is below loadTarget, which is what the loader
     * thread waits on. The black track is 155 px wide, the fill is loadProgress px, and image 22
     * is drawn over both, centred at x 120.
     */
    private void drawLoading(final FrameContext frameContext, final Graphics graphics) {
        if (this.loadProgress < this.loadTarget) {
            this.loadProgress += 10;
        }
        this.drawSprite(frameContext, graphics, 9, 0, 0);
        this.drawTitle(frameContext, graphics, GameScreen.menuLabels[8]);
        final Image image = (Image)SpriteManager.loadResource(22, true);
        graphics.setColor(0);
        graphics.fillRect(42, 260, 155, image.getHeight());
        graphics.setColor(5546925);
        graphics.fillRect(42, 260, this.loadProgress, image.getHeight());
        graphics.drawImage(image, 120, 260, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * This method and setFinished both load scene 12 (images 20, 21 and 23) behind a black screen
     * without waiting; state 24 then reads ready to choose the next step.
     */
    public final void startNextFight() {
        this.battle.ready = false;
        this.switchSceneFull(12, (byte)24, (byte)21);
        clearKeyHistory();
    }
    
    private void setFinished() {
        this.battle.ready = true;
        this.switchSceneFull(12, (byte)24, (byte)21);
        clearKeyHistory();
    }
    
    /**
     * Loads images 20, 21 and 23 into the cache; 21 is the centre image of the pre-fight screen.
     */
    public static void preloadImages() {
        SpriteManager.getResource(20);
        SpriteManager.getResource(21);
        SpriteManager.getResource(23);
    }
    
    private void drawPreFight(final FrameContext frameContext, final Graphics graphics) {
        this.drawPreFightScreen(frameContext, graphics);
    }
    
    /**
     * Here the bar advances 7 px per frame, so target 155 takes 23 frames (161 px).
     */
    private void drawPreFightScreen(final FrameContext frameContext, final Graphics graphics) {
        if (this.loadProgress < this.loadTarget) {
            this.loadProgress += 7;
        }
        // Sprites 5 and 3 are moved twice in one frame: first for the player row at y 60,
        // mirrored, then for the opponent row at y 187. Each is drawn right after it is placed, so
        // every draw call has to stay next to its move.
        final GameScreen gameScreen = getInstance();
        gameScreen.drawSprite(frameContext, graphics, 9, 0, 0);
        gameScreen.drawSprite(frameContext, graphics, 1, 12, 9);
        gameScreen.drawText(frameContext, graphics, GameScreen.menuLabels[7], 240 - gameScreen.textWidth(GameScreen.menuLabels[7], 4) >> 1, 17, 4);
        final Sprite sprite = gameScreen.sprites[5];
        final Sprite sprite2 = gameScreen.sprites[3];
    
        sprite.posX = 100 << 10;
        sprite.posY = 60 << 10;
        sprite.mirrored = true;
        // Sprite 3 sits 120 px to the right of sprite 5 on the top row and 120 px to the left on
        // the bottom row.
        sprite2.posX = sprite.posX + (120 << 10);
        sprite2.posY = sprite.posY;
        sprite2.mirrored = true;
        sprite2.draw(frameContext);
        sprite.draw(frameContext);
        graphics.setColor(16777215);
        // The taunt is centred vertically 13 px below the row's y. Portrait and name are placed
        // from the same sprite position: to the left for the player, to the right for the
        // opponent.
        graphics.drawString(this.playerTaunt, (sprite.posX >> 10) - 40, (sprite.posY >> 10) + 13 - (graphics.getFont().getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        BattleScene.drawPortrait(frameContext, graphics, this.battle.selectedA, (sprite.posX >> 10) - 80, (sprite.posY >> 10) + 2, true);
        BattleScene.drawName(frameContext, graphics, (sprite.posX >> 10) - 40, (sprite.posY >> 10) + 26, this.battle.selectedA, true);
        sprite.posX = 140 << 10;
        sprite.posY = 187 << 10;
        sprite.mirrored = false;
        sprite2.posX = sprite.posX - (120 << 10);
        sprite2.posY = sprite.posY;
        sprite2.mirrored = false;
        sprite2.draw(frameContext);
        sprite.draw(frameContext);
        graphics.drawString(this.enemyTaunt, (sprite.posX >> 10) - 113, (sprite.posY >> 10) + 13 - (graphics.getFont().getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        BattleScene.drawPortrait(frameContext, graphics, this.battle.selectedB, (sprite.posX >> 10) + 44, (sprite.posY >> 10) + 2, true);
        BattleScene.drawName(frameContext, graphics, (sprite.posX >> 10) + 4, (sprite.posY >> 10) + 26, this.battle.selectedB, true);
        graphics.drawImage((Image)SpriteManager.loadResource(21, true), 114, 123, Graphics.TOP | Graphics.HCENTER);
        ImageLoader.drawWrappedText(graphics, this.tipText, 10, 230, 230, 40, 14210763, 0);
        final Image barImage = (Image)SpriteManager.loadResource(22, true);
        graphics.setColor(0);
        graphics.fillRect(42, 260, 155, barImage.getHeight());
        graphics.setColor(5546925);
        graphics.fillRect(42, 260, this.loadProgress, barImage.getHeight());
        graphics.drawImage(barImage, 120, 260, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Opens on table 0; scene 9 runs finishFight behind a black screen before state 20.
     */
    public final void openRanking() {
        this.rankTab = 0;
        this.switchSceneFull(9, (byte)20, (byte)21);
        clearKeyHistory();
    }
    
    /**
     * The entry goes above the first row with a strictly lower score; rows below move down one and
     * the last row falls off, while an equal score keeps the older row on top. Example: with
     * scores 5000, 4000, 3000, 2000, 1000, an entry of 3500 goes into row 2, giving 5000, 4000,
     * 3500, 3000, 2000. Returns false when no row is lower. table must be 0-2.
     */
    private boolean insertRank(final int[] entry, final int table) {
        for (int i = 0; i < this.rankings[table].length / 3; ++i) {
            if (entry[1] > this.rankings[table][i * 3 + 1]) {
                // Copies from the second-last row back up to i, bottom first, so no row is
                // overwritten before it has been copied.
                for (int j = this.rankings[table].length / 3 - 2; j >= i; --j) {
                    this.rankings[table][(j + 1) * 3] = this.rankings[table][j * 3];
                    this.rankings[table][(j + 1) * 3 + 1] = this.rankings[table][j * 3 + 1];
                    this.rankings[table][(j + 1) * 3 + 2] = this.rankings[table][j * 3 + 2];
                }
                this.rankings[table][i * 3] = entry[0];
                this.rankings[table][i * 3 + 1] = entry[1];
                this.rankings[table][i * 3 + 2] = entry[2];
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads each table from its store. When read returns null, a default table is built: ids 6, 0,
     * 1, 2, 3, scores from 5000 down to 1000 in steps of 1000, and kills from 5 down to 1.
     */
    private void loadRankings() {
        for (int i = 0; i < this.rankings.length; ++i) {
            final RankStore rankStore = new RankStore(GameScreen.rankFileNames[i]);
            rankStore.open();
            int[] table = rankStore.read();
            if (table == null) {
                final int[] defaultIds = { 6, 0, 1, 2, 3 };
                table = new int[15];
                for (int j = 0; j < table.length / 3; ++j) {
                    table[j * 3] = defaultIds[j];
                    table[j * 3 + 1] = 5000 - j * 1000;
                    table[j * 3 + 2] = 5 - j;
                }
            }
            this.rankings[i] = table;
        }
    }
    
    /**
     * Writes all three tables and closes their stores; these RankStore objects are separate from
     * the ones opened in loadRankings.
     */
    private void saveRankings() {
        for (int i = 0; i < this.rankings.length; ++i) {
            final RankStore rankStore = new RankStore(GameScreen.rankFileNames[i]);
            rankStore.write(this.rankings[i]);
            rankStore.close();
        }
    }
    
    /**
     * Runs on the loader thread for scene 9. It reloads the tables, inserts the last fight into
     * the table for battle.mode and saves, then loads the images the ranking screen draws (16
     * title sheet, 18 tabs, 19 digits, 39 icon).
     */
    public final void finishFight() {
        this.loadRankings();
        this.insertRank(new int[] { this.battle.selectedA, this.battle.score, this.battle.kills }, this.battle.mode);
        this.saveRankings();
        SpriteManager.getResource(16);
        SpriteManager.getResource(18);
        SpriteManager.getResource(23);
        SpriteManager.getResource(19);
        SpriteManager.getResource(39);
    }
    
    /**
     * Frees sheets 16, 17 and 18 when leaving rankings; the menu's scene 1 loads 16 again through
     * loadCharImage.
     */
    private static void unloadRankImages() {
        SpriteManager.releaseResource(16);
        SpriteManager.releaseResource(17);
        SpriteManager.releaseResource(18);
    }
    
    /**
     * Only tabs 0 and 1 are drawn, showing the first two tables; rows are 35 px apart from y 88.
     */
    private void drawRanking(final FrameContext frameContext, final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawSprite(frameContext, graphics, 9, 0, 0);
        this.drawTitle(frameContext, graphics, GameScreen.menuLabels[6]);
        this.drawRankTab(frameContext, graphics, 58, 43, 0, this.rankTab == 0);
        this.drawRankTab(frameContext, graphics, 130, 43, 1, this.rankTab == 1);
        for (int i = 0; i < 5; ++i) {
            this.drawRankRow(frameContext, graphics, this.rankings[this.rankTab][i * 3], this.rankings[this.rankTab][i * 3 + 1], this.rankings[this.rankTab][i * 3 + 2], 12, 88 + i * 35);
        }
        this.drawBackButton(frameContext, graphics, 1, false);
    }
    
    /**
     * The score is centred 115 px into the row; the kills end at x + 190, where image 39 starts.
     */
    private void drawRankRow(final FrameContext frameContext, final Graphics graphics, final int id, final int score, final int kills, final int x, final int y) {
        this.drawSprite(frameContext, graphics, 0, x, y);
        BattleScene.drawName(frameContext, graphics, x + 9, y + 4, id, true);
        final Image image = (Image)SpriteManager.loadResource(19, true);
        ImageLoader.drawDigits(graphics, x + 115, y + 6, Graphics.TOP | Graphics.HCENTER, image, "" + score);
        ImageLoader.drawDigits(graphics, x + 190, y + 6, Graphics.TOP | Graphics.RIGHT, image, "" + kills);
        graphics.drawImage((Image)SpriteManager.loadResource(39, true), x + 190, y + 4, Graphics.TOP | Graphics.LEFT);
    }
    
    private void drawRankTab(final FrameContext frameContext, final Graphics graphics, final int x, final int y, final int tab, final boolean selected) {
        this.drawSprite(frameContext, graphics, 2, x, y);
        final Image image = (Image)SpriteManager.loadResource(18, true);
        // Sheet 18 has 4 cells: the selected tab uses cell tab, the unselected one tab + 2.
        ImageLoader.drawFrame(frameContext, graphics, x + 12, y + 3, Graphics.TOP | Graphics.LEFT, image, tab + (selected ? 0 : 2), 4, 0);
    }
    
    /**
     * Left and right flip between tabs 0 and 1. The right choice (7) frees the ranking images and
     * returns to the menu with row 4 selected.
     */
    private void updateRanking() {
        final int key = popKey(0);
        switch (key) {
            case 3: {
                if (this.rankTab == 0) {
                    this.rankTab = 1;
                    return;
                }
                --this.rankTab;
                return;
            }
            case 4: {
                if (this.rankTab == 1) {
                    this.rankTab = 0;
                    return;
                }
                ++this.rankTab;
                return;
            }
            case 7: {
                unloadRankImages();
                this.openModeMenu(4);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs on the loader thread for scene 10. soundNames is left empty, so drawSettings draws no
     * sound choices.
     */
    public final void loadSettingTexts() {
        this.settingNames = new String[2];
        this.settingNames[0] = "\u96be\u5ea6\uff1a";
        this.settingNames[1] = "\u58f0\u97f3\uff1a";
        this.difficultyNames = new String[3];
        this.difficultyNames[0] = "\u4f4e";
        this.difficultyNames[1] = "\u4e2d";
        this.difficultyNames[2] = "\u9ad8";
        this.soundNames = new String[0];
    }
    
    /**
     * Frees sheet 17 and the labels, so state 15 needs scene 10 to load them again before
     * drawSettings runs.
     */
    private void clearSettingTexts() {
        SpriteManager.releaseResource(17);
        this.settingNames = null;
        this.difficultyNames = null;
        this.soundNames = null;
    }
    
    private void openSettings() {
        this.settingsCursor = 0;
        this.switchSceneFull(10, (byte)15, (byte)21);
        clearKeyHistory();
    }
    
    /**
     * The row label is highlighted when the cursor is on it; difficulty values are laid out from x
     * 80.
     */
    private void drawSettings(final FrameContext frameContext, final Graphics graphics) {
        this.drawSprite(frameContext, graphics, 9, 0, 0);
        // Difficulty options are spaced one wide character plus 10 px apart; BattleScene.difficulty
        // marks the chosen one.
        ImageLoader.drawText(graphics, this.settingNames[0], 70, 130, Graphics.TOP | Graphics.RIGHT, 0, (this.settingsCursor == 0) ? 15723530 : 7829367);
        for (int i = 0; i < this.difficultyNames.length; ++i) {
            ImageLoader.drawText(graphics, this.difficultyNames[i], 80 + i * (GameScreen.font.charWidth('\u6c49') + 10), 130, Graphics.TOP | Graphics.LEFT, 0, (i == BattleScene.difficulty) ? 14509354 : 7829367);
        }
        for (int j = 0; j < this.soundNames.length; ++j) {
            ImageLoader.drawText(graphics, this.soundNames[j], 80 + j * (GameScreen.font.charWidth('\u6c49') + 10), 190, Graphics.TOP | Graphics.LEFT, 0, (j == 0) ? (GameScreen.soundOn ? 14509354 : 7829367) : (GameScreen.soundOn ? 7829367 : 14509354));
        }
        this.drawBackButton(frameContext, graphics, 1, false);
    }
    
    /**
     * Left and right change the difficulty when the cursor is on row 0 and toggle sound on row 1.
     * Key 7 frees the texts and returns to the menu with row 5 selected.
     */
    private void updateSettings() {
        switch (popKey(0)) {
            case 1: {
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                if (this.settingsCursor == 0) {
                    // difficulty is clamped to 0..2.
                    --BattleScene.difficulty;
                    if (BattleScene.difficulty < 0) {
                        BattleScene.difficulty = 0;
                        return;
                    }
                    break;
                }
                if (this.settingsCursor == 1) {
                    GameScreen.soundOn = !GameScreen.soundOn;
                    return;
                }
                break;
            }
            case 4: {
                if (this.settingsCursor == 0) {
                    ++BattleScene.difficulty;
                    if (BattleScene.difficulty > 2) {
                        BattleScene.difficulty = 2;
                        return;
                    }
                    break;
                }
                if (this.settingsCursor == 1) {
                    GameScreen.soundOn = !GameScreen.soundOn;
                    return;
                }
                break;
            }
            case 7: {
                this.clearSettingTexts();
                this.openModeMenu(5);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Starts with notice 0, so image 40 is shown; scene 11 loads it behind a black screen before
     * state 16.
     */
    public final void openHiddenRole() {
        this.hiddenRoleNotice = 0;
        this.switchSceneFull(11, (byte)16, (byte)21);
        clearKeyHistory();
    }
    
    public static void preloadHiddenImage() {
        SpriteManager.getResource(40);
    }
    
    private void drawHiddenRole(final FrameContext frameContext, final Graphics graphics) {
        this.drawSprite(frameContext, graphics, 9, 0, 0);
        if (this.hiddenRoleNotice == 0) {
            graphics.drawImage((Image)SpriteManager.loadResource(40, true), 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        ImageLoader.drawText(graphics, "\u73b0\u5728\u53ef\u4ee5\u4f7f\u7528\u9690\u85cf\u89d2\u8272\u4e86\u3002", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0, 16777215);
    }
    
    private void updateHiddenRole() {
        // Any queued key opens the rankings.
        if (popKey(0) != 0) {
            this.openRanking();
        }
    }
    
    /**
     * introFrames is not reset when the title hands over. Arriving from drawPressAny it is already
     * above 100, so the trial fight (fighter 0, mode 4) starts on the first frame of state 23.
     */
    private void updateIntro() {
        if (this.introFrames > 20) {
            this.battle.selectedA = 0;
            getInstance().battle.mode = 4;
            getInstance().battle.progress.setProgress(4,0);
            BattleScene.startNextFight();
        }
        ++this.introFrames;
    }
    
    /**
     * Draws only in mode 4, and only after updateBanner has shown the banner.
     */
    public final void drawBanner(final Graphics graphics) {
        if (this.battle.mode != 4) {
            return;
        }
        if (this.bannerShown) {
            graphics.drawImage((Image)SpriteManager.loadResource(53, true), this.bannerX, 95, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * The banner appears the first time fighter 0's chargeCount reaches 1, then scrolls 3 px left
     * per frame and returns to x 240 once fully off screen. Example: a 300 px banner needs bannerX
     * below -300, which comes on frame 181.
     */
    public final void updateBanner() {
        if (this.battle.mode != 4) {
            return;
        }
        if (this.battle.fighters[0].chargeCount >= 1 && !this.bannerShown) {
            this.bannerShown = true;
            this.bannerX = 240;
            if (GameScreen.bannerWidth == 0) {
                // The width is kept in a static field, so the image is measured only once.
                GameScreen.bannerWidth = ((Image)SpriteManager.getResource(53)).getWidth();
            }
        }
        if (this.bannerShown) {
            this.bannerX -= 3;
            if (this.bannerX + GameScreen.bannerWidth < 0) {
                this.bannerX = 240;
            }
        }
    }
    
    /**
     * Acts on the result of an SmsPayment request; kind and code pick the follow-up. Kind 3: code
     * 3 resets the round and win counts and restarts through setFinished, code 2 sets both saved
     * flags to 1, and code 1 opens character select. Kind 4: code 3 starts the ending, and codes 1
     * and 2 return to the menu.
     */
    public final void onSmsResult(final SmsPayment smsPayment) {
        switch (smsPayment.kind) {
            case 3: {
                switch (smsPayment.code) {
                    case 3: {
                        this.battle.ending = false;
                        this.battle.progress.round = 0;
                        this.battle.progress.enemyWins = 0;
                        this.battle.progress.playerWins = 0;
                        this.battle.finishRound();
                        // setFinished sets battle.ready, so after scene 12 state 24 calls
                        // restartGame.
                        this.setFinished();
                        return;
                    }
                    case 2: {
                        this.battle.setSaved(0, 1);
                        this.battle.setSaved(1, 1);
                        return;
                    }
                    case 1: {
                        this.battle.openCharacterSelect();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 4: {
                switch (smsPayment.code) {
                    case 3: {
                        this.battle.startEnding();
                        break;
                    }
                    case 2: {
                        getInstance().reopenMenu();
                        return;
                    }
                    case 1: {
                        getInstance().reopenMenu();
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            default: {
                break;
            }
        }
    }
}
