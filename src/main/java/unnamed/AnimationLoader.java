package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an .anim resource: integers separated by white space, '#' after white space starts a
 * comment that runs to the end of the line.
 *
 * frames:     count, then for each frame its number of parts, each part as
 *             sheet srcX srcY width height dx dy (sheet is the sprite's n-th image; dx, dy place
 *             the part's top-left corner from the anchor: a battle sprite's feet, a UI sprite's
 *             own position), then the attack box and the body box as left top right bottom from
 *             the anchor, facing right. An attack box of four zeros strikes nothing.
 * animations: count, then for each animation its number of steps, each step as frame ticks.
 */
final class AnimationLoader {
    // per frame: seven values a part
    int[][] parts;
    // per frame: attack box then body box
    int[][] boxes;
    // per animation: the frame and the ticks of each step
    int[][] frames;
    int[][] ticks;
    private InputStream in;

    final void load(final String path) throws IOException {
        this.in = AnimationLoader.class.getResourceAsStream(path);
        if (this.in == null) {
            throw new IOException("no resource " + path);
        }
        try {
            final int frameCount = this.next();
            this.parts = new int[frameCount][];
            this.boxes = new int[frameCount][];
            for (int i = 0; i < frameCount; ++i) {
                this.parts[i] = this.read(this.next() * 7);
                this.boxes[i] = this.read(8);
            }
            final int animationCount = this.next();
            this.frames = new int[animationCount][];
            this.ticks = new int[animationCount][];
            for (int i = 0; i < animationCount; ++i) {
                final int[] steps = this.read(this.next() * 2);
                this.frames[i] = new int[steps.length / 2];
                this.ticks[i] = new int[steps.length / 2];
                for (int j = 0; j < this.frames[i].length; ++j) {
                    this.frames[i][j] = steps[j * 2];
                    this.ticks[i][j] = steps[j * 2 + 1];
                }
            }
        }
        finally {
            this.in.close();
            this.in = null;
        }
    }

    private int[] read(final int count) throws IOException {
        final int[] values = new int[count];
        for (int i = 0; i < count; ++i) {
            values[i] = this.next();
        }
        return values;
    }

    private int next() throws IOException {
        int c = this.in.read();
        while (c == '#' || c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            if (c == '#') {
                do {
                    c = this.in.read();
                } while (c != '\n' && c != -1);
            }
            else {
                c = this.in.read();
            }
        }
        if (c == -1) {
            throw new IOException("unexpected end of animation data");
        }
        final boolean negative = c == '-';
        if (negative) {
            c = this.in.read();
        }
        int value = 0;
        while (c >= '0' && c <= '9') {
            value = value * 10 + c - '0';
            c = this.in.read();
        }
        return negative ? -value : value;
    }
}
