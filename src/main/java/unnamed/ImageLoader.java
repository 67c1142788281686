package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading, random numbers and the drawing helpers shared by the scenes. A sheet is a row of
 * equally wide cells of the sheet's full height: cell i of an n-cell sheet starts at i * width / n.
 */
public final class ImageLoader {
    private static final Random generator = new Random();

    /**
     * Returns null when the image cannot be read, so the caller marks it not loaded.
     */
    public static Image load(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Both ends are included: random(0, 2) gives 0, 1 or 2.
     */
    public static int random(final int lo, final int hi) {
        return lo + ImageLoader.generator.nextInt(hi - lo + 1);
    }

    public static void drawFrame(final FrameContext frameContext, final Graphics graphics, final int x, final int y, final int anchor, final Image sheet, final int index, final int count, final int unused) {
        drawFrameFlipped(frameContext, graphics, x, y, anchor, sheet, index, count, unused, false);
    }

    /**
     * A flipped cell is drawn mirrored at the same anchor.
     */
    public static void drawFrameFlipped(final FrameContext frameContext, final Graphics graphics, final int x, final int y, final int anchor, final Image sheet, final int index, final int count, final int unused, final boolean flip) {
        final int cellWidth = sheet.getWidth() / count;
        frameContext.drawRegion(sheet, index * cellWidth, 0, cellWidth, sheet.getHeight(), flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * The sheet holds the digits '0' to '9' in order. The anchor places the whole number: with 20
     * px cells, "123" at x 100 and TOP|RIGHT (24) starts at x 40.
     */
    public static void drawDigits(final Graphics graphics, final int x, final int y, final int anchor, final Image digitSheet, final String digits) {
        final int cellWidth = digitSheet.getWidth() / 10;
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            left -= cellWidth * digits.length() / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            left -= cellWidth * digits.length();
        }
        for (int i = 0; i < digits.length(); ++i) {
            // the vertical part of the anchor is kept, the horizontal one becomes LEFT
            graphics.drawRegion(digitSheet, (digits.charAt(i) - '0') * cellWidth, 0, cellWidth, digitSheet.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_NONE, left + i * cellWidth, y, (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) | Graphics.LEFT);
        }
    }

    /**
     * Repeats the tile over the rectangle; the clip is narrowed to it and restored afterwards.
     */
    public static void fillTiled(final Graphics graphics, final Image tile, final int x, final int y, final int width, final int height) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, width, height);
        for (int ty = y; ty < y + height; ty += tile.getHeight()) {
            for (int tx = x; tx < x + width; tx += tile.getWidth()) {
                graphics.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The text is drawn one pixel off in the four directions in outlineColor, then in color on
     * top.
     */
    public static void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int outlineColor, final int color) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Lines are the font height plus lineGap apart, drawn down from y; a line that would end
     * below y + height is not drawn, nor any after it.
     */
    public static void drawWrappedText(final Graphics graphics, final String text, final int x, final int y, final int width, final int height, final int color, final int lineGap) {
        final Font font = graphics.getFont();
        final String[] lines = wrap(font, text, width);
        graphics.setColor(color);
        for (int i = 0; i < lines.length; ++i) {
            final int lineY = y + i * (font.getHeight() + lineGap);
            if (lineY + font.getHeight() > y + height) {
                return;
            }
            graphics.drawString(lines[i], x, lineY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Splits the text into lines no wider than width. Chinese has no spaces, so a line breaks at
     * the character that would overflow it; "\n" always breaks and "\r" is dropped. Also used by
     * InfoPanel.
     */
    static String[] wrap(final Font font, final String text, final int width) {
        final Vector<String> lines = new Vector<String>();
        final StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            final int charWidth = font.charWidth(c);
            if (lineWidth + charWidth > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += charWidth;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
