/*
 * Stands in for the content server: this file is part of the small working replacement of the
 * catalog server that the phone client talks to (plain Java SE, used by the tests and by hand).
 */
package contentserver;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A reply element under construction (name, attributes in order, text or children), written as
 * XML text; and the few DOM helpers used to read requests.
 */
final class Xml {

    final String name;
    final Map<String, String> attrs = new LinkedHashMap<String, String>();
    final List<Xml> children = new ArrayList<Xml>();
    String text;

    Xml(String name) {
        this.name = name;
    }

    /** Sets an attribute; a null value leaves it out. */
    Xml attr(String key, Object value) {
        if (value != null) {
            attrs.put(key, String.valueOf(value));
        }
        return this;
    }

    Xml text(String value) {
        text = value;
        return this;
    }

    /** Adds a child (null is ignored) and returns this element. */
    Xml add(Xml child) {
        if (child != null) {
            children.add(child);
        }
        return this;
    }

    /** Adds a new child element and returns the child. */
    Xml child(String childName) {
        Xml c = new Xml(childName);
        children.add(c);
        return c;
    }

    /** Adds a leaf child holding text, unless the text is null; returns this element. */
    Xml leaf(String childName, String value) {
        if (value != null) {
            child(childName).text(value);
        }
        return this;
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (children.isEmpty() && text == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (text != null) {
            sb.append(escape(text));
        }
        for (Xml c : children) {
            c.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        write(sb);
        return sb.toString();
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Parses a request body; namespace prefixes stay in the names and are dropped by local(). */
    static Element parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(false);
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = f.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler()); // errors are thrown, not printed
        Document doc = builder.parse(new ByteArrayInputStream(body));
        return doc.getDocumentElement();
    }

    /** The element name without its prefix ("cp:value" gives "value"). */
    static String local(Element e) {
        String n = e.getTagName();
        int colon = n.indexOf(':');
        return colon < 0 ? n : n.substring(colon + 1);
    }

    /** The child elements, all of them (name null) or those with the given local name. */
    static List<Element> kids(Element e, String childName) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (childName == null || childName.equals(local((Element) n)))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element first(Element e, String childName) {
        List<Element> list = kids(e, childName);
        return list.isEmpty() ? null : list.get(0);
    }

    /** An attribute, or null when it is absent. */
    static String attr(Element e, String key) {
        return e.hasAttribute(key) ? e.getAttribute(key) : null;
    }

    /**
     * A value given either as an attribute or as a child element's text (the client may write a
     * Location value either way).
     */
    static String value(Element e, String key) {
        String v = attr(e, key);
        if (v == null) {
            Element c = first(e, key);
            if (c != null) {
                v = c.getTextContent().trim();
            }
        }
        return v;
    }

    /** The attributes of an element (xmlns ones left out), in a map for recording. */
    static Map<String, String> attrs(Element e) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            if (!a.getNodeName().startsWith("xmlns")) {
                m.put(a.getNodeName(), a.getNodeValue());
            }
        }
        return m;
    }
}
