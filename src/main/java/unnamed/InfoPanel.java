package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The help and about text: wrapped once into lines on open, then scrolled a line at a time.
 * Lines are the font height plus 2 px apart.
 */
public final class InfoPanel {
    private int x;
    private int y;
    private int width;
    private int height;
    private Font font;
    private String[] lines;
    private int color;
    private int topLine;

    /**
     * Both callers pass true for the two flags; the panel has no other behaviour.
     */
    public final void open(final int x, final int y, final int width, final int height, final Font font, final String text, final int color, final boolean b, final boolean b2) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.color = color;
        this.lines = ImageLoader.wrap(font, text, width);
        this.topLine = 0;
    }

    /**
     * The clip is left narrowed to the box; drawInfo resets it.
     */
    public final void draw(final Graphics graphics) {
        final int lineHeight = this.font.getHeight() + 2;
        graphics.setClip(this.x, this.y, this.width, this.height);
        graphics.setFont(this.font);
        graphics.setColor(this.color);
        // The caller's height is whole lines plus 4 px, so the first line starts 2 px down.
        for (int i = this.topLine; i < this.lines.length && (i - this.topLine) * lineHeight < this.height; ++i) {
            graphics.drawString(this.lines[i], this.x, this.y + 2 + (i - this.topLine) * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 1 scrolls up and 2 down a line, stopping when the last line is in view. 7 leaves for the
     * state kept in infoReturnState: the mode menu, or the battle's option list, which stayed
     * loaded.
     */
    public final void handleInput(final byte key) {
        switch (key) {
            case 1: {
                if (this.topLine > 0) {
                    --this.topLine;
                }
                return;
            }
            case 2: {
                if (this.topLine < this.lines.length - this.height / (this.font.getHeight() + 2)) {
                    ++this.topLine;
                }
                return;
            }
            case 7: {
                final GameScreen screen = GameScreen.getInstance();
                screen.clearInfoPanel();
                GameScreen.state = (byte) screen.infoReturnState;
                return;
            }
            default: {
                return;
            }
        }
    }
}
