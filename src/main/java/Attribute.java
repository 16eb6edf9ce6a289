/**
 * Stores one attribute's namespace, local name and value, and renders it as name="value", with a
 * {namespace} prefix when the namespace is non-empty.
 */
public final class Attribute {
    public String localName;
    public String value;
    public String namespace;

    public Attribute(String string, String string2, String string3) {
        // A null namespace becomes empty, so toString omits the braces. For example, namespace
        // "ns", name "id" and value "7" give {ns}id="7".
        this.namespace = string == null ? "" : string;
        this.localName = string2;
        this.value = string3;
    }

    public final String toString() {
        return new StringBuffer().append(!this.namespace.equals("") ? new StringBuffer().append("{").append(this.namespace).append("}").append(this.localName).toString() : this.localName).append("=\"").append(this.value).append("\"").toString();
    }
}
