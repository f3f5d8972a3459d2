import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The identity of one content node: type number, id, server address, namespace name, flags and
 * timestamp. Two entities are equal when id, namespace and flags are equal; the type and the
 * server address are properties, not identity, so an entity built without them (type -1, from a
 * stored subscription or a server-driven search) still finds the node.
 */
public final class Entity {

    /** -1 unknown, 0 item, 1 folder, 2 catalog source, 3 action, 4 bundle/library */
    public int type;
    public String id;
    /** Server address */
    public String url;
    /** Namespace name */
    public String namespace;
    /** 0 for browsed nodes; search results carry 1, which puts them in "VC_" stores */
    public short flags;
    /** "", "null" and "-1" mean none */
    public String timeStamp;

    public Entity(int type, String id, String url, short flags, String timeStamp, String namespace) {
        this.type = type;
        this.id = id;
        this.url = url;
        this.flags = flags;
        this.timeStamp = timeStamp;
        this.namespace = namespace;
    }

    /**
     * A search target named by a server-driven search: server address and namespace, no flags.
     */
    public Entity(int type, String id, String url, String timeStamp, String namespace) {
        this(type, id, url, (short) 0, timeStamp, namespace);
    }

    /**
     * "C_" for flags 0, else "VC_" + flags + "_", then the hash codes of id and namespace. At
     * most 9 + 11 + 1 + 11 = 32 characters.
     */
    public final String getStoreName() {
        String prefix = flags == 0 ? "C_" : "VC_" + (flags & 0xFFFF) + "_";
        return prefix + String.valueOf(id).hashCode() + "n" + String.valueOf(namespace).hashCode();
    }

    public final boolean equals(Object object) {
        if (!(object instanceof Entity)) {
            return false;
        }
        Entity e = (Entity) object;
        return flags == e.flags && same(id, e.id) && same(namespace, e.namespace);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public final int hashCode() {
        return String.valueOf(id).hashCode() * 31 + String.valueOf(namespace).hashCode() + flags;
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(type);
        MoshUtil.writeOptionalString(id, out);
        MoshUtil.writeOptionalString(url, out);
        MoshUtil.writeOptionalString(namespace, out);
        out.writeShort(flags);
        MoshUtil.writeOptionalString(timeStamp, out);
    }

    public static Entity read(DataInputStream in) throws IOException {
        int type = in.readInt();
        String id = MoshUtil.readOptionalString(in);
        String url = MoshUtil.readOptionalString(in);
        String namespace = MoshUtil.readOptionalString(in);
        short flags = in.readShort();
        return new Entity(type, id, url, flags, MoshUtil.readOptionalString(in), namespace);
    }
}
