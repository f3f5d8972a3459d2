import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Reads one entity element of a query reply, with the entity elements nested in it, into a tree
 * of EntityStubs: position, date, name, description and tags of each. The finished tree goes to
 * the updater that owns the request, where it places the channels of the reply.
 */
public final class EntityHandler implements XmlHandler {

    private EntityQueryHandler owner;

    /** Stubs of the entity elements still open, the innermost on top. */
    private Stack open = new Stack();

    public EntityHandler(EntityQueryHandler owner) {
        this.owner = owner;
    }

    /**
     * The entity is built as the dataEntity of the same reply builds it, so the two match: the
     * request's server, the namespace attribute or the request's namespace, the updater's flags.
     */
    public final void startElement(String name, int depth, Hashtable attrs, String text) throws ActionException2 {
        if (name.equals("entity")) {
            String namespace = (String) attrs.get("namespace");
            if (namespace == null) {
                namespace = owner.sourceName;
            }
            Entity entity = new Entity(DateUtil.categoryOf((String) attrs.get("xsi:type")),
                (String) attrs.get("id"), owner.source.serverUri,
                owner.getUpdater().getFlags(), (String) attrs.get("timeStamp"), namespace);
            EntityStub stub = new EntityStub(entity);
            if (!open.isEmpty()) {
                EntityStub parent = (EntityStub) open.peek();
                // Without a position attribute the order of the children counts.
                stub.position = parent.children.size();
                parent.addChild(stub);
            }
            String position = (String) attrs.get("position");
            if (position != null) {
                stub.position = Integer.parseInt(position);
            }
            String date = (String) attrs.get("date");
            if (date != null) {
                stub.date = new Date(Long.parseLong(date));
            }
            open.push(stub);
        } else if (!open.isEmpty()) {
            EntityStub stub = (EntityStub) open.peek();
            if (name.equals("name")) {
                stub.name = text;
            } else if (name.equals("description")) {
                stub.setDescription(text, (String) attrs.get("lang"));
            } else if (name.equals("tag")) {
                stub.addTag(text);
            }
        }
    }

    public final void endElement(String name, int depth) throws ActionException2 {
        if (name.equals("entity")) {
            EntityStub stub = (EntityStub) open.pop();
            if (open.isEmpty()) {
                owner.getUpdater().addEntry(stub);
            }
        }
    }

    public final void onError(ActionException2 e) throws ActionException2 {
        throw e;
    }
}
