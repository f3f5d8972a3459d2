import java.util.Hashtable;

// XML handler that builds a client action node from a catalog
// response and passes it to the listener when its root element ends.
public final class CatalogXmlHandler implements XmlHandler {

    private ContentElementParser listener;
    // Flag to identify the first element in xml document.
    // It will be reset when handling the first element.
    private boolean firstElement = true;

    private SmsPurchaseScreen currentNode;
    // Depth of the root element; -1 until the first element is seen
    private int rootDepth = -1;
    /**
     * Node type chosen from the root element; it stays -1 when the root is not recognised, and
     * then no node is built.
     */
    private int pendingType = -1;

    // CAUTION:
    // The order here should be the same as following array
    private String[] attrNames = {"uri", "namespace", "amount", "home"};
    private String[] attrValues = new String[attrNames.length];
    private Location pendingAction;

    // Search-related instances
    private TreeBuilder searchState;
    // CAUTION:
    // The order here should be the same as following array
    private String[] searchKeys = {"search", "send"};
    /**
     * Index i of searchKeys maps to index i of this array.
     */
    private String[] searchActions = {Strings.get(376), Strings.get(379)};

    // True while inside a clientAction element.
    private boolean inClientAction = false;

    public CatalogXmlHandler(final ContentElementParser productHandler) {
        listener = productHandler;
    }

    /**
     * Called only once a node exists; attributes are read per element name and unknown names are
     * ignored.
     */
    private void handleElement(final String name, final int depth, final Hashtable attrs, final String text) throws ActionException2 {
        if (name.equals("search")) {
            searchState = new TreeBuilder();
            // Root-level search attributes fill part 0. Then attrs is cleared, so the search tree
            // starts from an element without attributes; the clear also empties the caller's
            // table.
            currentNode.setParts(DateUtil.fillByKeys(attrs, attrNames, attrValues, 0), 0);
            attrs.clear();
            searchState.startElement(name, depth, attrs, text);
            return;
        }
        if (name.equals("upLevel")) {
            // upLevel attributes fill part 2 of the node.
            currentNode.setParts(DateUtil.fillByKeys(attrs, attrNames, attrValues, 0), 2);
            return;
        }
        if (name.equals("actionName")) {
            final String key = (String) attrs.get("key");
            if (key != null) {
                for (int i = 0; i < searchKeys.length; i++) {
                    if (key.equals(searchKeys[i])) {
                        // The first matching key wins; an unknown or missing key leaves the
                        // pending action unchanged.
                        currentNode.statusText = searchActions[i];
                        break;
                    }
                }
            }
            return;
        }
        // Only honoured inside a clientAction element, and the same holds for parameter below.
        if (name.equals("applicationDetails") && inClientAction) {
            final String attr = (String) attrs.get("application");
            if ("browser".equals(attr)) {
                currentNode.stage = 1;
            }
            return;
        }
        if (name.equals("parameter") && inClientAction) {
            currentNode.putParam((String) attrs.get("key"), text);
            return;
        }
    }

    public final void endElement(final String name, final int depth) throws ActionException2 {
        // The search builder sees every end tag first, including the closing search tag, so its
        // root is complete when it is read below.
        if (searchState != null) {
            searchState.endElement(name, depth);
        }
        if (name.equals("search")) {
            // end of search element
            pendingAction = searchState.root;
            currentNode.loadEntities(pendingAction);
            searchState = null;
        } else if (name.equals("clientAction")) {
            inClientAction = false;
        }
        // Only the end tag at the root depth commits; nested elements never do.
        if ((depth == rootDepth) && (currentNode != null)) {
            // root element closed: hand the node to the listener
            listener.addCommand(currentNode);
        }

    }

    public final void onError(final ActionException2 e) throws ActionException2 {
    }

    public final void startElement(final String name, final int depth, final Hashtable attrs, final String text) throws ActionException2 {
        // While a search tree is being built, every start tag goes to it and nothing else is done
        // here.
        if (searchState != null) {
            searchState.startElement(name, depth, attrs, text);
            return;
        }
        // The first element seen fixes the root depth; later elements never reset it.
        if (rootDepth == -1) {
            firstElement = true;
            rootDepth = depth;
        }
        if (firstElement) {
            firstElement = false;
            if (name.equals("search")) {
                // Search element
                pendingType = 65282;
            } else if (name.equals("upLevel")) {
                // Up level
                pendingType = 65283;
            } else if (name.equals("clientAction")) {
                inClientAction = true;
                final String clientActionType = (String) attrs.get("type");
                // An unmatched type leaves pendingType at -1. settings and aboutCatalogs share one
                // type.
                if (clientActionType.equals("sms")) {
                    // sms type
                    pendingType = 65286;
                } else if (clientActionType.equals("settings")) {
                    // settings type
                    pendingType = 65287;
                } else if (clientActionType.equals("manageContent")) {
                    pendingType = 65290;
                } else if (clientActionType.equals("aboutCatalogs")) {
                    pendingType = 65287;
                } else if (clientActionType.equals("instructions")) {
                    pendingType = 65288;
                } else if (clientActionType.equals("search")) {
                    pendingType = 65291;
                } else if (clientActionType.equals("about")) {
                    pendingType = 65292;
                } else if (clientActionType.equals("addCatalog")) {
                    pendingType = 65293;
                } else if (clientActionType.equals("launchApplication")) {
                    pendingType = 65300;
                }
            }
            // Only a recognised root creates the node; without one, every later element is
            // skipped.
            if (pendingType != -1) {
                currentNode = new SmsPurchaseScreen(pendingType);
            }
        }
        if (currentNode != null) {
            handleElement(name, depth, attrs, text);
        }
    }

}
