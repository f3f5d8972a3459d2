import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The table of user interface texts, keyed by number. It is read once, when the class is first
 * touched, from the resource /strings.txt: one "id text" entry a line, UTF-8, "\n" in a text
 * stands for a line break, lines starting with '#' are comments. Texts may hold the placeholders
 * %0, %1 ... that format fills.
 */
public final class Strings {

    private static final Hashtable table = new Hashtable();

    static {
        try {
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            if (in != null) {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = reader.read();
                    if (c == '\n' || c == -1) {
                        addEntry(line.toString());
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                } while (c != -1);
                reader.close();
            }
        } catch (IOException e) {
            // The texts that were read stay; the rest answer with their id.
        }
    }

    private Strings() {
    }

    private static void addEntry(String line) {
        int space = line.indexOf(' ');
        if (line.length() == 0 || line.charAt(0) == '#' || space <= 0) {
            return;
        }
        try {
            Integer id = Integer.valueOf(line.substring(0, space));
            table.put(id, replace(line.substring(space + 1), "\\n", "\n"));
        } catch (NumberFormatException e) {
            // not an entry
        }
    }

    /**
     * Returns the text of the id; an id missing from the table gives "#id", so a label is never
     * null or empty and labels of different ids still differ.
     */
    public static String get(int id) {
        String text = (String) table.get(new Integer(id));
        return text != null ? text : "#" + id;
    }

    /**
     * Returns the text of the id with each %n replaced by args[n] (a null argument gives "").
     * The text is scanned once, so placeholders inside the arguments stay as they are.
     */
    public static String format(int id, String[] args) {
        String text = get(id);
        StringBuffer out = new StringBuffer(text.length() + 16);
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            int n = (c == '%' && i + 1 < length) ? Character.digit(text.charAt(i + 1), 10) : -1;
            if (n >= 0 && args != null && n < args.length) {
                if (args[n] != null) {
                    out.append(args[n]);
                }
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Replaces every occurrence of token in text by value.
     */
    public static String replace(String text, String token, String value) {
        int at = text.indexOf(token);
        if (at < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer(text.length() + 16);
        int from = 0;
        while (at >= 0) {
            out.append(text.substring(from, at)).append(value);
            from = at + token.length();
            at = text.indexOf(token, from);
        }
        out.append(text.substring(from));
        return out.toString();
    }
}
