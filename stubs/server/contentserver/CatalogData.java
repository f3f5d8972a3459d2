/*
 * Stands in for the content server: this file is part of the small working replacement of the
 * catalog server that the phone client talks to (plain Java SE, used by the tests and by hand).
 */
package contentserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The catalog the stand-in serves, read from a line-based data file (format in catalog.txt):
 * one record per line, "TYPE ID key=value key="value with spaces" ...". Folders, items and
 * actions form the tree; options hang on items; the other records describe the configuration.
 */
final class CatalogData {

    static final String[] TYPES = {"config", "source", "bundle", "subcatalog", "cookie", "capability",
        "update", "message", "payment", "folder", "item", "action", "option", "held"};

    /** One record of the data file. */
    static final class Rec {
        final String type;
        final String id;
        final Map<String, String> a;
        final int line;
        Rec parent;
        final List<Rec> children = new ArrayList<Rec>();
        final List<Rec> options = new ArrayList<Rec>();

        Rec(String type, String id, Map<String, String> a, int line) {
            this.type = type;
            this.id = id;
            this.a = a;
            this.line = line;
        }

        String get(String key) {
            return a.get(key);
        }

        String get(String key, String def) {
            String v = a.get(key);
            return v == null ? def : v;
        }

        boolean is(String t) {
            return type.equals(t);
        }
    }

    final File mediaDir;
    final List<Rec> records = new ArrayList<Rec>();
    private final Map<String, Rec> nodes = new LinkedHashMap<String, Rec>();
    private final Map<String, Rec> options = new LinkedHashMap<String, Rec>();

    CatalogData(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String s;
            int n = 0;
            while ((s = in.readLine()) != null) {
                n++;
                s = s.trim();
                if (s.length() > 0 && !s.startsWith("#")) {
                    records.add(parseLine(s, n));
                }
            }
        } finally {
            in.close();
        }
        for (Rec r : records) {
            Map<String, Rec> index = r.is("option") ? options : isNode(r) ? nodes : null;
            if (index != null && index.put(r.id, r) != null) {
                throw new IOException("line " + r.line + ": id " + r.id + " used twice");
            }
        }
        for (Rec r : records) {
            if (isNode(r) && r.get("parent") != null) {
                r.parent = need(nodes.get(r.get("parent")), r, "parent");
                r.parent.children.add(r);
            } else if (r.is("option")) {
                need(nodes.get(r.get("item")), r, "item").options.add(r);
            }
        }
        for (Rec r : records) {
            if ((r.is("subcatalog") || r.is("source") && r.get("root") != null)
                    && node(r.is("source") ? r.get("root") : r.id) == null) {
                throw new IOException("line " + r.line + ": no folder " + (r.is("source") ? r.get("root") : r.id));
            }
        }
        Rec config = first("config");
        mediaDir = new File(dir, config == null ? "media" : config.get("media", "media"));
        for (Rec r : records) {
            if (r.is("option") && !isFree(r) && first("payment") == null) {
                throw new IOException("line " + r.line + ": a paid option but no payment record");
            }
            for (String k : new String[] {"upgrades", "within"}) {
                if (r.is("option") && r.get(k) != null) {
                    need(options.get(r.get(k)), r, k);
                }
            }
            if (r.is("held") && options.get(r.id) == null) {
                throw new IOException("line " + r.line + ": no option " + r.id);
            }
            for (String k : new String[] {"file", "jar", "icon", "preview", "screenshot"}) {
                if (r.get(k) != null && media(r.get(k)) == null) {
                    throw new IOException("line " + r.line + ": no file " + r.get(k) + " in " + mediaDir);
                }
            }
        }
        if (root() == null) {
            throw new IOException(file + ": no folder without a parent (the catalog root)");
        }
    }

    private static boolean isNode(Rec r) {
        return r.is("folder") || r.is("item") || r.is("action");
    }

    private static Rec need(Rec found, Rec r, String key) throws IOException {
        if (found == null) {
            throw new IOException("line " + r.line + ": unknown " + key + " " + r.get(key));
        }
        return found;
    }

    private static Rec parseLine(String s, int line) throws IOException {
        List<String> words = new ArrayList<String>();
        StringBuilder w = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ' ';
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any) {
                    words.add(w.toString());
                }
                w.setLength(0);
                any = false;
            } else {
                w.append(c);
                any = true;
            }
        }
        if (quoted || words.size() < 2) {
            throw new IOException("line " + line + ": expected TYPE ID key=value ...");
        }
        String type = words.get(0);
        boolean known = false;
        for (String t : TYPES) {
            known |= t.equals(type);
        }
        if (!known) {
            throw new IOException("line " + line + ": unknown record type " + type);
        }
        Map<String, String> a = new LinkedHashMap<String, String>();
        for (String word : words.subList(2, words.size())) {
            int eq = word.indexOf('=');
            if (eq < 1) {
                throw new IOException("line " + line + ": expected key=value, got " + word);
            }
            a.put(word.substring(0, eq), word.substring(eq + 1));
        }
        return new Rec(type, words.get(1), a, line);
    }

    /** The records of one type, in file order. */
    List<Rec> all(String type) {
        List<Rec> list = new ArrayList<Rec>();
        for (Rec r : records) {
            if (r.is(type)) {
                list.add(r);
            }
        }
        return list;
    }

    Rec first(String type) {
        List<Rec> list = all(type);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The first folder without a parent. */
    Rec root() {
        for (Rec r : nodes.values()) {
            if (r.parent == null && r.is("folder")) {
                return r;
            }
        }
        return null;
    }

    /** A folder, item or action by id; "*" is the root of a source. */
    Rec node(String id) {
        if ("*".equals(id)) {
            return root();
        }
        return id == null ? null : nodes.get(id);
    }

    Rec option(String id) {
        return id == null ? null : options.get(id);
    }

    /** True if the option costs nothing (no price given). */
    static boolean isFree(Rec option) {
        return option.get("price") == null;
    }

    /**
     * The items and folders below scope (scope itself left out) whose title holds any of the
     * words, ignoring case; in tree order.
     */
    List<Rec> search(Rec scope, List<String> words, List<Rec> into) {
        for (Rec r : scope.children) {
            String hay = r.get("title", r.id).toLowerCase(Locale.ROOT);
            boolean hit = false;
            for (String word : words) {
                hit |= hay.contains(word);
            }
            if (hit && !r.is("action")) {
                into.add(r);
            }
            search(r, words, into);
        }
        return into;
    }

    /** A file of the media directory, or null when the name is not a plain file name there. */
    File media(String name) {
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.startsWith(".")) {
            return null;
        }
        File f = new File(mediaDir, name);
        return f.isFile() ? f : null;
    }

    /** The content type of a file, from its extension. */
    static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        String[][] table = {{".png", "image/png"}, {".gif", "image/gif"}, {".jpg", "image/jpeg"},
            {".wav", "audio/x-wav"}, {".mid", "audio/midi"}, {".3gp", "video/3gpp"}, {".mp4", "video/mp4"},
            {".jad", "text/vnd.sun.j2me.app-descriptor"}, {".jar", "application/java-archive"},
            {".html", "text/html; charset=utf-8"}, {".txt", "text/plain; charset=utf-8"}};
        for (String[] t : table) {
            if (n.endsWith(t[0])) {
                return t[1];
            }
        }
        return "application/octet-stream";
    }
}
