import java.util.Vector;

/**
 * One event of SimpleXmlParser: a start tag (its namespace, local name and attributes), an end tag,
 * a run of text (with its character and entity references decoded) or the end of the document.
 */
public final class XmlEvent {
    public static final int END_DOCUMENT = 1;
    public static final int TEXT = 4;
    public static final int END_TAG = 16;
    public static final int START_TAG = 64;

    public int type;
    public String namespace;
    public String localName;
    public String text;
    public Vector attributes;

    public XmlEvent(int type, String namespace, String localName, String text) {
        this.type = type;
        this.namespace = namespace;
        this.localName = localName;
        this.text = text;
    }

    public final String name() {
        return localName;
    }
}
