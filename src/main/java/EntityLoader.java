import java.util.Vector;

/**
 * Loads entities from their servers into channels with "browse" requests: entities whose cached
 * data expired, subscription items that have no channel yet, or one store entity before its
 * screen opens.
 */
public class EntityLoader extends AbstractNodeUpdater {

    private short flags = 0;

    /**
     * The caller names the entities with sendRequests and starts the loader.
     */
    public EntityLoader(ResultListener owner) {
        super(null, owner);
    }

    /**
     * Queues the request for the entity and its first children at once; the caller only starts
     * the loader. The flags are given to the entities of the reply.
     */
    public EntityLoader(Entity entity, ResultListener owner, short flags) {
        super(null, owner);
        this.flags = flags;
        Vector entities = new Vector();
        entities.addElement(entity);
        sendRequests(entities, 0, 10, true);
    }

    public final short getFlags() {
        return flags;
    }

    /**
     * A reload replaces the children the channel had.
     */
    public final boolean isLocal() {
        return true;
    }

    public final Location newBody() {
        return new Location("browse");
    }

    public final Location newParams() {
        return null;
    }

    /**
     * The page in front is refreshed when it shows one of the loaded channels.
     */
    public final void attachChildren(Channel parent, Vector children) {
        for (int i = 0; i < children.size(); i++) {
            ((Channel) children.elementAt(i)).refresh();
        }
        parent.refresh();
    }

    /**
     * No progress dialog: the callers show their own, or load in the background.
     */
    public String getProgressText() {
        return null;
    }

    /**
     * The owners report failures themselves.
     */
    public final String getErrorText(ActionException2 e, boolean isGroupNode) {
        return null;
    }
}
