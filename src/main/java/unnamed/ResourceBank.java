package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;

/**
 * The stage: its tile map, the camera over it and the impact sound.
 *
 * The stage's .bin, read with DataInputStream (big-endian):
 *   short tileWidth, short tileHeight, short columns, short rows, short groundY;
 *   then one layer for each image given to loadMap, in the same order:
 *     columns * rows signed bytes, row by row: 0 empty, n > 0 tile n of the image (its tiles
 *     side by side, numbered from 1), -1 the layer's animated tile;
 *     unsigned byte frameCount, then frameCount unsigned bytes: the tiles the animated tile
 *     shows in turn (0 frames = the layer does not animate).
 * All layers share the tile size. The world is the map: columns * tileWidth by
 * rows * tileHeight pixels.
 */
public final class ResourceBank {

    // The 240x255 battle view sits on the screen between the HUD (above 35) and the bottom panel.
    public static final int viewX = 0;
    public static final int viewY = 35;

    public static int worldWidth;
    private static int worldHeight;
    public static int groundY;

    // The point the camera looks at, fixed point (10 fraction bits).
    public static final int[] cameraFocus = new int[2];

    public static final Camera camera = new Camera();

    private int tileWidth;
    private int tileHeight;
    private int columns;
    private int rows;
    private Image[] images;
    private byte[][] cells;
    private byte[][] frames;
    private TiledLayer[] layers;
    private int tick;

    /**
     * The view's place in the world, in pixels. scrollX/scrollY move the view's centre toward
     * targetPx: a target within deadZone px of the centre leaves the view where it is, beyond
     * that the view moves at most step px a call, and jump puts it straight there. The view never
     * leaves the world. apply makes the new place the one getLeft/getTop report, so everything
     * clamped and drawn in one update sees the same view.
     */
    static final class Camera {
        private int left;
        private int top;
        private int nextLeft;
        private int nextTop;

        public final int getLeft() {
            return this.left;
        }

        public final int getTop() {
            return this.top;
        }

        public final void scrollX(int targetPx, int deadZone, int step, boolean jump) {
            this.nextLeft = scroll(this.nextLeft, targetPx - 120, deadZone, step, jump, worldWidth - 240);
        }

        public final void scrollY(int targetPx, int deadZone, int step, boolean jump) {
            this.nextTop = scroll(this.nextTop, targetPx - 127, deadZone, step, jump, worldHeight - 255);
        }

        public final void apply() {
            this.left = this.nextLeft;
            this.top = this.nextTop;
        }

        private static int scroll(int from, int to, int deadZone, int step, boolean jump, int max) {
            if (jump) {
                from = to;
            } else if (to - from > deadZone) {
                from += Math.min(to - from - deadZone, step);
            } else if (from - to > deadZone) {
                from -= Math.min(from - to - deadZone, step);
            }
            // Right or bottom edge first, so a world smaller than the view still starts at 0.
            return Math.max(0, Math.min(from, max));
        }
    }

    /**
     * Once per battle update: the camera follows the point between the fighters, then each
     * fighter is kept on the screen, half its width from either edge of the view.
     */
    public static void updateWorld() {
        final Fighter[] fighters = GameScreen.getInstance().battle.fighters;
        cameraFocus[0] = (fighters[0].posX + fighters[1].posX) >> 1;
        cameraFocus[1] = (fighters[0].posY + fighters[1].posY) >> 1;
        camera.scrollX(cameraFocus[0] >> 10, 5, 10, false);
        camera.scrollY(cameraFocus[1] >> 10, 5, 10, false);
        camera.apply();

        for (int i = 0; i < fighters.length; ++i) {
            final int min = camera.getLeft() + (fighters[i].width >> 1) << 10;
            final int max = camera.getLeft() + 240 - (fighters[i].width >> 1) << 10;
            if (fighters[i].posX < min) {
                fighters[i].posX = min;
            } else if (fighters[i].posX > max) {
                fighters[i].posX = max;
            }
        }
    }

    /**
     * The previous stage is dropped before the next is read, so both are never held at once.
     */
    public static void beginLoad() {
        GameScreen.getInstance().stage.releaseMap();
        System.gc();
    }

    /**
     * Frees what reading the stage left behind.
     */
    public static void endLoad() {
        System.gc();
    }

    /**
     * Reads the map from binPath and one tile sheet per image path. A missing image is reported
     * and its layer skipped.
     */
    public final void loadMap(String binPath, String[] imagePaths) {
        this.images = new Image[imagePaths.length];
        this.cells = new byte[imagePaths.length][];
        this.frames = new byte[imagePaths.length][];
        try {
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(binPath));
            this.tileWidth = in.readShort();
            this.tileHeight = in.readShort();
            this.columns = in.readShort();
            this.rows = in.readShort();
            groundY = in.readShort();
            worldWidth = this.columns * this.tileWidth;
            worldHeight = this.rows * this.tileHeight;

            for (int i = 0; i < imagePaths.length; ++i) {
                this.cells[i] = new byte[this.columns * this.rows];
                in.readFully(this.cells[i]);
                this.frames[i] = new byte[in.readUnsignedByte()];
                in.readFully(this.frames[i]);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("map " + binPath + ": " + e);
        }

        for (int i = 0; i < imagePaths.length; ++i) {
            try {
                this.images[i] = Image.createImage(imagePaths[i]);
            } catch (Exception e) {
                System.out.println("image " + imagePaths[i] + ": " + e);
            }
        }
    }

    /**
     * One TiledLayer per loaded image. A layer with frames gets one animated tile (index -1),
     * starting on its first frame.
     */
    public final void buildMap() {
        this.layers = new TiledLayer[this.images.length];

        for (int i = 0; i < this.layers.length; ++i) {
            if (this.images[i] == null || this.cells[i] == null) {
                continue;
            }
            try {
                final TiledLayer layer = new TiledLayer(this.columns, this.rows, this.images[i], this.tileWidth, this.tileHeight);
                if (this.frames[i].length > 0) {
                    layer.createAnimatedTile(this.frames[i][0] & 0xFF);
                }
                for (int row = 0; row < this.rows; ++row) {
                    for (int col = 0; col < this.columns; ++col) {
                        layer.setCell(col, row, this.cells[i][row * this.columns + col]);
                    }
                }
                this.layers[i] = layer;
            } catch (Exception e) {
                System.out.println("layer " + i + ": " + e);
            }
        }
    }

    /**
     * Draws the layers in order inside the battle view, shifted by the camera, then opens the
     * clip to the whole 240x320 screen again.
     */
    public final void render(FrameContext context, Graphics g) {
        g.setClip(viewX, viewY, 240, 255);
        if (this.layers != null) {
            for (int i = 0; i < this.layers.length; ++i) {
                if (this.layers[i] != null) {
                    this.layers[i].setPosition(viewX - camera.getLeft(), viewY - camera.getTop());
                    this.layers[i].paint(g);
                }
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Called once per battle update; the animated tiles move on one frame every 4 calls.
     */
    public final void animate() {
        if (this.layers == null || ++this.tick % 4 != 0) {
            return;
        }

        final int step = this.tick / 4;
        for (int i = 0; i < this.layers.length; ++i) {
            if (this.layers[i] != null && this.frames[i].length > 0) {
                this.layers[i].setAnimatedTile(-1, this.frames[i][step % this.frames[i].length] & 0xFF);
            }
        }
    }

    public final void releaseMap() {
        this.layers = null;
        this.images = null;
        this.cells = null;
        this.frames = null;
    }

    /**
     * A short low tone. Without sound on nothing plays; without audio in the emulator nothing
     * plays either.
     */
    public final void playImpact() {
        if (!GameScreen.soundOn) {
            return;
        }
        try {
            Manager.playTone(40, 80, 80);
        } catch (Throwable e) {
            // no audio device: stay silent
        }
    }
}
