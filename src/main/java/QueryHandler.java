import java.util.Hashtable;
import java.util.Stack;

/**
 * Parses a "message" (or "disclaimer") element into a PromptMessage, which becomes a QueryScreen
 * at its first "field" child. The message is complete after every start tag, since some parents
 * forward only start tags; nesting is told from the depths. Layout:
 * &lt;message id semantics force trigger optional responseUri titleKey&gt; with children
 * &lt;bodyText&gt;, &lt;field&gt; (see FieldDefinitions), inside a field &lt;option name value
 * break&gt; (which may hold fields), &lt;param key value&gt; and fields that follow a text field.
 */
public final class QueryHandler implements XmlHandler {
    public PromptMessage message = new PromptMessage();

    private String rootName;
    private int rootDepth = -1;
    /** Open fields and options, with their depths. */
    private Stack open = new Stack();
    private Stack depths = new Stack();

    /**
     * @param source the request the message came with (the answer goes back through MessageBus)
     * @param rootName name of the element that holds the message
     */
    public QueryHandler(PageSource source, String rootName) {
        this.rootName = rootName;
    }

    public void startElement(String name, int depth, Hashtable attributes, String value)
            throws ActionException2 {
        if (rootDepth < 0 && name.equals(rootName)) {
            rootDepth = depth;
            message.messageId = (String) attributes.get("id");
            message.semantics = (String) attributes.get("semantics");
            if (message.semantics == null) {
                message.semantics = rootName;
            }
            message.force = (String) attributes.get("force");
            message.trigger = (String) attributes.get("trigger");
            message.optional = (String) attributes.get("optional");
            message.responseUri = (String) attributes.get("responseUri");
            message.titleKey = (String) attributes.get("titleKey");
            message.bodyText = value;
            return;
        }
        // Elements closed since the last start tag are those at this depth or deeper.
        while (!depths.empty() && ((Integer) depths.peek()).intValue() >= depth) {
            depths.pop();
            open.pop();
        }
        Object parent = open.empty() ? null : open.peek();
        if (name.equals("bodyText")) {
            message.bodyText = value;
        } else if (name.equals("field")) {
            FieldDefinitions field = new FieldDefinitions(attributes, value);
            if (parent instanceof ContentInfo) {
                ((ContentInfo) parent).addField(field);
            } else if (parent instanceof FieldDefinitions) {
                ((FieldDefinitions) parent).addNext(field);
            } else {
                if (!(message instanceof QueryScreen)) {
                    message = new QueryScreen(message);
                }
                ((QueryScreen) message).addItem(field);
            }
            open.push(field);
            depths.push(new Integer(depth));
        } else if (name.equals("option") && parent instanceof FieldDefinitions) {
            ContentInfo option = new ContentInfo(attributes);
            ((FieldDefinitions) parent).addOption(option);
            open.push(option);
            depths.push(new Integer(depth));
        } else if (name.equals("param") && parent instanceof FieldDefinitions) {
            ((FieldDefinitions) parent).params.addContent((String) attributes.get("key"),
                    (String) attributes.get("value"));
        }
    }

    /** Nothing to do: the message is complete at every start tag. */
    public void endElement(String tag, int nest) throws ActionException2 {
    }

    public void onError(ActionException2 e) throws ActionException2 {
        throw e;
    }
}
