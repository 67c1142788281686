package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Graphics of the frame being drawn, handed to every render and draw method.
 */
public final class FrameContext {
    private final Graphics graphics;

    FrameContext(final Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * MIDP's drawRegion; transform takes the game.Sprite TRANS_* values.
     */
    public final void drawRegion(final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
        this.graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }
}
