package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The game's strings: line n of /text.txt is text id n.
 */
public final class TextTable {

    private static String[] lines = new String[0];

    public static void load() throws IOException {
        InputStream in = TextTable.class.getResourceAsStream(FILE);
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        Vector read = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            // Only '\n' ends a line and every '\r' is dropped, so files with CRLF endings give the
            // same ids.
            for (int c = reader.read(); c >= 0; c = reader.read()) {
                if (c == '\n') {
                    read.addElement(unescape(line.toString()));
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
        } finally {
            reader.close();
        }
        // A last line with no newline is kept; a trailing newline does not add an empty line.
        if (line.length() > 0) {
            read.addElement(unescape(line.toString()));
        }
        // lines is replaced only after the whole file has been read, so a failed read leaves the
        // previous table in place.
        lines = new String[read.size()];
        read.copyInto(lines);
    }

    /**
     * Unknown ids give an empty string, so a missing line never stops a screen from drawing.
     */
    public static String get(int id) {
        if (id < 0 || id >= lines.length) {
            return "";
        }
        return lines[id];
    }

    /**
     * Replaces %0, %1, ... with the matching argument.
     */
    public static String format(int id, String[] args) {
        String text = get(id);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only one-digit placeholders %0 to %9 are recognised. A % with no matching argument
            // stays as written, so "%1 of %0" with {"3", "5"} gives "5 of 3".
            if (c == '%' && i + 1 < text.length() && text.charAt(i + 1) >= '0'
                    && text.charAt(i + 1) - '0' < args.length) {
                out.append(args[text.charAt(++i) - '0']);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // A backslash followed by n in the file is a line break in the string.
    private static String unescape(String line) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A backslash at the end of a line, or before anything but n, is kept as is.
            if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static final String FILE = "/text.txt";
}
