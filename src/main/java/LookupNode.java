/**
 * Forms a chain of key/value nodes. lookup searches from this node up through its parents and
 * returns the nearest match, so a child shadows its ancestors, or null if nothing matches.
 */
public final class LookupNode {
    public static final LookupNode EMPTY = new LookupNode(null, "", "");
    public String key;
    public String value;
    public LookupNode parent;

    public LookupNode(LookupNode parent, String key, String value) {
        this.parent = parent;
        this.key = key;
        this.value = value;
    }

    public final String lookup(String key) {
        LookupNode node = this;
        do {
            if (key.equals(node.key)) {
                return node.value;
            }
        } while ((node = node.parent) != null);
        return null;
    }
}
