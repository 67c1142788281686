package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads a UTF-8 text resource made of sections separated by a line holding only "---". For
 * "/info" section 0 is the help text and section 1 the about text. Line breaks inside a section
 * are kept as "\n"; "\r" is dropped.
 */
public final class TextLoader {
    /**
     * Returns null when the resource cannot be read.
     */
    public static String[] loadLines(final String path) {
        final StringBuffer text = new StringBuffer();
        try {
            final InputStream in = TextLoader.class.getResourceAsStream(path);
            final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                if (c != '\r') {
                    text.append((char) c);
                }
            }
            reader.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        final String all = text.toString();
        final Vector<String> sections = new Vector<String>();
        final StringBuffer section = new StringBuffer();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end == -1) {
                end = all.length();
            }
            final String line = all.substring(start, end);
            if (line.equals("---")) {
                sections.addElement(section.toString());
                section.setLength(0);
            }
            else {
                if (section.length() > 0) {
                    section.append('\n');
                }
                section.append(line);
            }
            start = end + 1;
        }
        sections.addElement(section.toString());
        final String[] result = new String[sections.size()];
        sections.copyInto(result);
        return result;
    }
}
