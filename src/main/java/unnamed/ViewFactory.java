/*
 * Wraps the frame's Graphics in a new FrameContext for drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ViewFactory {
    public static FrameContext create(final Graphics graphics) {
        return new FrameContext(graphics);
    }
}
