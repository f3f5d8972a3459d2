import java.util.Hashtable;

/**
 * A handler that hands whole elements to child handlers. When no child is active, each start tag
 * goes to createChildHandler: a handler it returns receives that element and everything inside
 * it; otherwise the element is handled here through handleStart. At the end of a child's own
 * element the child is dropped and handleEnd runs, so the result can be read there.
 */
public abstract class BaseActionHandler implements XmlHandler {

    private XmlHandler child = null;

    /** Depth of the element the active child was created for. */
    private int childDepth = -1;

    /**
     * Returns the handler for an element that needs one, or null when this class handles the
     * element itself.
     */
    public XmlHandler createChildHandler(String name, int depth, Hashtable attrs, String text) {
        return null;
    }

    /**
     * Handles an element that has no child handler.
     */
    public void handleStart(String name, int depth, Hashtable attrs, String text) throws ActionException2 {
    }

    /**
     * Handles the end of an element that had no child handler, or whose child has just finished.
     */
    public void handleEnd(String name, int depth) throws ActionException2 {
    }

    public void startElement(String name, int depth, Hashtable attrs, String text) throws ActionException2 {
        if (child == null) {
            child = createChildHandler(name, depth, attrs, text);
            if (child == null) {
                handleStart(name, depth, attrs, text);
                return;
            }
            childDepth = depth;
        }
        child.startElement(name, depth, attrs, text);
    }

    public void endElement(String name, int depth) throws ActionException2 {
        if (child != null) {
            child.endElement(name, depth);
            if (depth != childDepth) {
                return;
            }
            child = null;
        }
        handleEnd(name, depth);
    }

    /**
     * The active child decides about the error; with none, it is passed on.
     */
    public void onError(ActionException2 e) throws ActionException2 {
        if (child != null) {
            child.onError(e);
        } else {
            throw e;
        }
    }
}
