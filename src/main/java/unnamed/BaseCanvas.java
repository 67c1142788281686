package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: each paint builds the frame's context and hands it to render.
 */
public abstract class BaseCanvas extends Canvas {
    public abstract FrameContext createContext(Graphics graphics);

    public abstract void render(FrameContext frameContext, Graphics graphics);

    protected final void paint(final Graphics graphics) {
        this.render(this.createContext(graphics), graphics);
    }
}
