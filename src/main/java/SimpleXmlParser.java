import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * A small XML pull parser. next() hands on one XmlEvent at a time: a start tag with its
 * attributes, an end tag, a run of text or the end of the document. An empty element gives its end
 * tag straight after its start tag. Namespace prefixes are resolved through a chain of LookupNode
 * scopes, so each tag and attribute knows its namespace. What stands outside the root element
 * (declaration, comments, blank text) is skipped, and so are comments and processing instructions
 * inside it. A document that is not well formed ends in an IOException.
 */
public final class SimpleXmlParser {
    private Reader reader;
    private int pushback = -1;
    private LookupNode scope = LookupNode.EMPTY;
    private Vector openNames = new Vector();
    private Vector openScopes = new Vector();
    private Vector pending = new Vector();

    public SimpleXmlParser(Reader reader) {
        this.reader = reader;
    }

    /**
     * Skips what comes before the root element; the next call of next() returns its start tag.
     */
    public final void readProlog() throws IOException {
        XmlEvent root = next();
        if (root.type != XmlEvent.START_TAG) {
            throw new IOException("the document has no root element");
        }
        pending.insertElementAt(root, 0);
    }

    /**
     * Takes the next event and fails when it is not of that type and name, and, where namespace is
     * not null, of that namespace.
     */
    public final void require(int type, String namespace, String name) throws IOException {
        XmlEvent event = next();
        if (event.type != type || (name != null && !name.equals(event.name()))
                || (namespace != null && !namespace.equals(event.namespace))) {
            throw new IOException("expected event " + type + " " + name + ", found event "
                    + event.type + " " + event.name());
        }
    }

    public final XmlEvent next() throws IOException {
        if (!pending.isEmpty()) {
            XmlEvent event = (XmlEvent) pending.elementAt(0);
            pending.removeElementAt(0);
            return event;
        }
        while (true) {
            int c = read();
            if (c == -1) {
                if (!openNames.isEmpty()) {
                    throw new IOException("the document ends inside <" + openNames.lastElement() + ">");
                }
                return new XmlEvent(XmlEvent.END_DOCUMENT, null, null, null);
            }
            if (c != '<') {
                String text = readUntil(c, '<');
                if (!openNames.isEmpty()) {
                    return new XmlEvent(XmlEvent.TEXT, null, null, text);
                }
                if (text.trim().length() > 0) {
                    throw new IOException("text outside the root element");
                }
                continue;
            }
            c = read();
            if (c == '/') {
                String name = readName();
                skipWhitespace();
                expect('>');
                if (openNames.isEmpty() || !name.equals(openNames.lastElement())) {
                    throw new IOException("</" + name + "> closes no open element");
                }
                return closeElement();
            } else if (c == '?') {
                skipPast("?>");
            } else if (c == '!') {
                String cdata = readDeclaration();
                if (cdata != null) {
                    return new XmlEvent(XmlEvent.TEXT, null, null, cdata);
                }
            } else {
                pushback = c;
                return readStartTag();
            }
        }
    }

    private XmlEvent readStartTag() throws IOException {
        String name = readName();
        Vector names = new Vector();
        Vector values = new Vector();
        boolean empty = false;
        while (true) {
            skipWhitespace();
            int c = read();
            if (c == '>') {
                break;
            }
            if (c == '/') {
                expect('>');
                empty = true;
                break;
            }
            pushback = c;
            names.addElement(readName());
            skipWhitespace();
            expect('=');
            skipWhitespace();
            int quote = read();
            if (quote != '"' && quote != '\'') {
                throw new IOException("an attribute value of <" + name + "> is not quoted");
            }
            values.addElement(readUntil(read(), quote));
            read();
        }
        LookupNode parent = scope;
        for (int i = 0; i < names.size(); i++) {
            String attribute = (String) names.elementAt(i);
            if (attribute.equals("xmlns")) {
                scope = new LookupNode(scope, "", (String) values.elementAt(i));
            } else if (attribute.startsWith("xmlns:")) {
                scope = new LookupNode(scope, attribute.substring(6), (String) values.elementAt(i));
            }
        }
        XmlEvent event = new XmlEvent(XmlEvent.START_TAG, namespaceOf(name, ""), localNameOf(name), null);
        event.attributes = new Vector();
        for (int i = 0; i < names.size(); i++) {
            String attribute = (String) names.elementAt(i);
            if (!attribute.equals("xmlns") && !attribute.startsWith("xmlns:")) {
                event.attributes.addElement(new Attribute(namespaceOf(attribute, null),
                        localNameOf(attribute), (String) values.elementAt(i)));
            }
        }
        openNames.addElement(name);
        openScopes.addElement(parent);
        if (empty) {
            pending.addElement(closeElement());
        }
        return event;
    }

    private XmlEvent closeElement() throws IOException {
        String name = (String) openNames.lastElement();
        XmlEvent event = new XmlEvent(XmlEvent.END_TAG, namespaceOf(name, ""), localNameOf(name), null);
        openNames.removeElementAt(openNames.size() - 1);
        scope = (LookupNode) openScopes.lastElement();
        openScopes.removeElementAt(openScopes.size() - 1);
        return event;
    }

    /**
     * The namespace of a prefixed name from the scope in force; an unprefixed name takes
     * unprefixed, which is the default namespace for a tag and none (null) for an attribute.
     */
    private String namespaceOf(String name, String unprefixed) throws IOException {
        int colon = name.indexOf(':');
        if (colon < 0) {
            return unprefixed == null ? null : scope.lookup(unprefixed);
        }
        String namespace = scope.lookup(name.substring(0, colon));
        if (namespace == null) {
            throw new IOException("the prefix of " + name + " is not declared");
        }
        return namespace;
    }

    private static String localNameOf(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    /** After "<!": a comment or a DOCTYPE is skipped (null), a CDATA section is returned. */
    private String readDeclaration() throws IOException {
        int c = read();
        if (c == '-') {
            expect('-');
            skipPast("-->");
            return null;
        }
        if (c == '[') {
            StringBuffer text = new StringBuffer();
            skipPast("CDATA[");
            while (!endsWith(text, "]]>")) {
                text.append((char) readChar());
            }
            return text.toString().substring(0, text.length() - 3);
        }
        int depth = 0;
        while (c != '>' || depth > 0) {
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
            c = readChar();
        }
        return null;
    }

    /** Text from c up to the char end (which is left unread), with its references decoded. */
    private String readUntil(int c, int end) throws IOException {
        StringBuffer text = new StringBuffer();
        while (c != end && c != -1) {
            if (c == '&') {
                text.append(readReference());
            } else {
                text.append((char) c);
            }
            c = read();
        }
        pushback = c;
        return text.toString();
    }

    private char readReference() throws IOException {
        StringBuffer name = new StringBuffer();
        int c = readChar();
        while (c != ';') {
            name.append((char) c);
            c = readChar();
        }
        String entity = name.toString();
        try {
            if (entity.startsWith("#x")) {
                return (char) Integer.parseInt(entity.substring(2), 16);
            }
            if (entity.startsWith("#")) {
                return (char) Integer.parseInt(entity.substring(1));
            }
        } catch (NumberFormatException e) {
            throw new IOException("bad character reference &" + entity + ";");
        }
        String[] names = {"lt", "gt", "amp", "quot", "apos"};
        String chars = "<>&\"'";
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(entity)) {
                return chars.charAt(i);
            }
        }
        throw new IOException("unknown entity &" + entity + ";");
    }

    private String readName() throws IOException {
        StringBuffer name = new StringBuffer();
        int c = read();
        while (c != -1 && c != '>' && c != '/' && c != '=' && !isWhitespace(c)) {
            name.append((char) c);
            c = read();
        }
        pushback = c;
        if (name.length() == 0) {
            throw new IOException("a name is missing");
        }
        return name.toString();
    }

    private void skipWhitespace() throws IOException {
        int c = read();
        while (isWhitespace(c)) {
            c = read();
        }
        pushback = c;
    }

    private void skipPast(String end) throws IOException {
        StringBuffer seen = new StringBuffer();
        while (!endsWith(seen, end)) {
            seen.append((char) readChar());
        }
    }

    private void expect(int expected) throws IOException {
        int c = read();
        if (c != expected) {
            throw new IOException("expected '" + (char) expected + "'");
        }
    }

    private static boolean endsWith(StringBuffer text, String end) {
        return text.length() >= end.length()
                && text.toString().substring(text.length() - end.length()).equals(end);
    }

    private static boolean isWhitespace(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /** The next char, which the document must have. */
    private int readChar() throws IOException {
        int c = read();
        if (c == -1) {
            throw new IOException("the document ends inside markup");
        }
        return c;
    }

    private int read() throws IOException {
        if (pushback != -1) {
            int c = pushback;
            pushback = -1;
            return c;
        }
        return reader.read();
    }
}
