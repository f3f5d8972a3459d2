import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Pull tokenizer for the small XML documents of the protocol. nextToken returns 2 for a start
 * tag, 16 for an end tag and 32 at the end of the input. A self-closing tag gives a start and an
 * end tag. Declarations, processing instructions and comments are skipped.
 */
public final class XmlTokenizer {

    /** Attributes of the last start tag; each start tag gets a new table. */
    public Hashtable attributes = new Hashtable();

    private Reader reader;
    private String name;
    private String text = "";

    /** Characters read ahead and given back, the next one on top. */
    private Stack readAhead = new Stack();

    /** Set after a self-closing tag, whose end tag is reported next. */
    private boolean closePending = false;

    public XmlTokenizer(Reader reader) {
        this.reader = reader;
    }

    /**
     * Returns the name of the last tag, prefix included.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the text that follows the last start tag up to the next tag, with entity
     * references decoded; "" when there is none.
     */
    public String getText() {
        return text;
    }

    public int nextToken() throws IOException {
        if (closePending) {
            closePending = false;
            return 16;
        }
        while (true) {
            int c = read();
            // Text that does not follow a start tag is not reported.
            while (c != -1 && c != '<') {
                c = read();
            }
            if (c == -1) {
                return 32;
            }
            c = read();
            if (c == '/') {
                name = readName(read());
                readUntil(">");
                text = "";
                return 16;
            } else if (c == '?') {
                readUntil("?>");
            } else if (c == '!') {
                skipDeclaration();
            } else {
                readStartTag(c);
                return 2;
            }
        }
    }

    private void readStartTag(int first) throws IOException {
        attributes = new Hashtable();
        name = readName(first);
        int c = skipSpace(read());
        while (c != '>' && c != '/' && c != -1) {
            String key = readName(c);
            c = skipSpace(read());
            String value = "";
            if (c == '=') {
                int quote = skipSpace(read());
                StringBuffer buffer = new StringBuffer();
                for (c = read(); c != quote && c != -1; c = read()) {
                    buffer.append((char) c);
                }
                value = decode(buffer.toString());
                c = skipSpace(read());
            }
            attributes.put(key, value);
        }
        if (c == '/') {
            readUntil(">");
            closePending = true;
            text = "";
        } else {
            text = readText();
        }
    }

    /**
     * Reads up to the next tag and leaves that tag unread. CDATA sections are taken as they are
     * and comments are left out.
     */
    private String readText() throws IOException {
        StringBuffer result = new StringBuffer();
        StringBuffer part = new StringBuffer();
        while (true) {
            int c = read();
            if (c == -1) {
                break;
            }
            if (c != '<') {
                part.append((char) c);
                continue;
            }
            int next = read();
            if (next != '!') {
                unread(next);
                unread('<');
                break;
            }
            result.append(decode(part.toString()));
            part.setLength(0);
            next = read();
            if (next == '[') {
                readUntil("[");
                result.append(readUntil("]]>"));
            } else {
                unread(next);
                skipDeclaration();
            }
        }
        result.append(decode(part.toString()));
        return result.toString();
    }

    /**
     * Skips what follows "<!": a comment, a CDATA section outside any text, or a declaration.
     */
    private void skipDeclaration() throws IOException {
        int c = read();
        if (c == '-') {
            readUntil("-->");
        } else if (c == '[') {
            readUntil("]]>");
        } else {
            readUntil(">");
        }
    }

    private String readName(int c) throws IOException {
        StringBuffer buffer = new StringBuffer();
        while (c != -1 && c != '>' && c != '/' && c != '=' && !isSpace(c)) {
            buffer.append((char) c);
            c = read();
        }
        unread(c);
        return buffer.toString();
    }

    /**
     * Reads past the given end marker and returns what came before it.
     */
    private String readUntil(String end) throws IOException {
        StringBuffer buffer = new StringBuffer();
        int n = end.length();
        int c;
        while ((c = read()) != -1) {
            buffer.append((char) c);
            int length = buffer.length();
            if (length >= n && c == end.charAt(n - 1)) {
                boolean found = true;
                for (int i = 0; i < n && found; i++) {
                    found = buffer.charAt(length - n + i) == end.charAt(i);
                }
                if (found) {
                    buffer.setLength(length - n);
                    break;
                }
            }
        }
        return buffer.toString();
    }

    private int skipSpace(int c) throws IOException {
        while (isSpace(c)) {
            c = read();
        }
        return c;
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    private int read() throws IOException {
        if (!readAhead.isEmpty()) {
            return ((Integer) readAhead.pop()).intValue();
        }
        return reader.read();
    }

    private void unread(int c) {
        readAhead.push(new Integer(c));
    }

    /**
     * Replaces the predefined and numeric character references; unknown ones are kept as
     * they are.
     */
    private static String decode(String value) {
        int amp = value.indexOf('&');
        if (amp == -1) {
            return value;
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        while (amp != -1) {
            int semi = value.indexOf(';', amp);
            if (semi == -1) {
                break;
            }
            out.append(value.substring(start, amp));
            String ref = value.substring(amp + 1, semi);
            if (ref.equals("lt")) {
                out.append('<');
            } else if (ref.equals("gt")) {
                out.append('>');
            } else if (ref.equals("amp")) {
                out.append('&');
            } else if (ref.equals("quot")) {
                out.append('"');
            } else if (ref.equals("apos")) {
                out.append('\'');
            } else if (ref.startsWith("#x")) {
                out.append((char) Integer.parseInt(ref.substring(2), 16));
            } else if (ref.startsWith("#")) {
                out.append((char) Integer.parseInt(ref.substring(1)));
            } else {
                out.append('&').append(ref).append(';');
            }
            start = semi + 1;
            amp = value.indexOf('&', start);
        }
        out.append(value.substring(start));
        return out.toString();
    }
}
