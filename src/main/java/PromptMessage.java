/**
 * A message sent by the server (a "message" or "disclaimer" element, or a bundle's disclaimer
 * attribute). MessageBus puts it on screen; a query with input fields is its subclass QueryScreen.
 */
public class PromptMessage {
    /** Id of the message; a queryResponse answers it under this id. */
    public String messageId;
    /** Sent back with the answer. */
    public String responseUri;
    /** "true" when the user may skip the message. */
    public String optional;
    /** Kind of the message, e.g. "disclaimer". */
    public String semantics;
    public String force;
    /** When set, the bus keeps the message until its id is posted instead of showing it at once. */
    public String trigger;
    public String bodyText;
    /** Title shown with the message. */
    public String titleKey;

    public PromptMessage() {
    }

    public PromptMessage(String kind, String title, String body) {
        this.semantics = kind;
        this.titleKey = title;
        this.bodyText = body;
    }
}
