import java.util.Enumeration;
import java.util.Vector;

/**
 * The children of a channel: a live view of its Vector of Entity, resolved to Channels on get.
 * With available set, only children whose channel exists (cached or stored) count, so count and
 * get with true never give null; with false every child counts and get gives null for a child
 * not loaded yet.
 */
public final class ChildList {

    private Vector entities;

    public ChildList(Vector entities) {
        this.entities = entities;
    }

    public final int size(boolean available) {
        if (!available) {
            return entities.size();
        }
        int count = 0;
        for (int i = 0; i < entities.size(); i++) {
            if (Channel.find((Entity) entities.elementAt(i)) != null) {
                count++;
            }
        }
        return count;
    }

    public final Channel get(int index, boolean available) {
        if (!available) {
            return index < 0 || index >= entities.size() ? null : Channel.find((Entity) entities.elementAt(index));
        }
        for (int i = 0; i < entities.size(); i++) {
            Channel channel = Channel.find((Entity) entities.elementAt(i));
            if (channel != null && index-- == 0) {
                return channel;
            }
        }
        return null;
    }

    public final boolean contains(Entity entity) {
        return entities.contains(entity);
    }

    /**
     * Adds the children of the other list that this one does not hold yet, keeping their order.
     */
    public final void addAll(ChildList other) {
        Vector source = other.entities;
        for (Enumeration e = source.elements(); e.hasMoreElements(); ) {
            Object entity = e.nextElement();
            if (!entities.contains(entity)) {
                entities.addElement(entity);
            }
        }
    }

    public final void clear() {
        entities.removeAllElements();
    }

    Vector entities() {
        return entities;
    }
}
