import java.util.Enumeration;
import java.util.Hashtable;

// Parses a catalog response: cookies, capabilities, and the catalog
// bundles and content sources found in its details element.
//
public final class CatalogDataParser extends BaseActionHandler {

    private DetailParser detailsParser = null;
    private Cookie cookieEntry = null;
    private CatalogRequest catalogRequest;

    public CatalogDataParser(final ResponseHandler2 hostTask) {
        // The host task's connection must be a CatalogRequest, or this cast throws.
        catalogRequest = (CatalogRequest) hostTask.request;
    }

    private void parseBundle(final ParameterMap bundle) {
        // create the entity representing the bundle
        final String url = catalogRequest.serverUri;
        final String namespace = bundle.value;
        final String bundleId = bundle.getAttribute("id");
        final String name = bundle.getAttribute("name");
        final String desc = bundle.getAttribute("description");
        final String expiration = bundle.getAttribute("validUntil");
        final String disclaimer = bundle.getAttribute("disclaimer");
        // Bundles are built with entity type 4 and subcatalogs below with type 1.
        final Entity bundleEntity = new Entity(4, bundleId, url, (short) 0, "", namespace);
        // create channel for this bundle
        final Channel c = new Channel(bundleEntity);
        // bundle specific parameters
        c.title = name;
        // A missing description becomes empty; a missing name stays null.
        c.description = (desc == null ? "" : desc);
        c.expiry = DateUtil.parseExpiry(expiration);
        // A disclaimer prompt is created only when the attribute is present.
        if (disclaimer != null) {
            c.disclaimer = new PromptMessage("disclaimer", Strings.get(36), disclaimer);
        }
        // read the icon if any
        final int size = bundle.getChildCount();
        for (int i = 0; i < size; i++) {
            final ParameterMap child = bundle.getChild(i);
            // Children are matched by name for icons but by type for subcatalogs.
            if (child.id.equals("icon")) {
                final String iconId = child.getAttribute("id");
                final String iconPath = child.getAttribute("uri");
                final String iconData = child.getAttribute("data");
                // iconId must be set before fromEntry, which reads channel.iconId.
                c.iconId = iconId;
                // A uri wins over inline data; when both are present, the data is ignored.
                if (iconPath != null) {
                    // expected to be a remote address so remember
                    // it for future (lazy) loading
                    c.iconUri = iconPath;
                } else if (iconData != null) {
                    // decode the inline icon data and store it
                    final CachedImage icon = CachedImage.fromEntry(c);
                    // Inline data is stored at once, and the channel is notified through the
                    // callback.
                    icon.onLoaded(MoshUtil.base64Decode(iconData));
                }
            } else if (child.groupId.equals("subCatalogs")) {
                // subcatalogs entry, create the entity representing
                // this subcatalog
                final String subNamespace = child.value;
                String location = "";
                final String id = child.getAttribute("id");
                final boolean displayAllTabs = "true".equals(child.getAttribute("transparent"));
                // When several uri children exist, the last one wins; with none, the location
                // stays empty.
                for (int j = 0; j < child.getChildCount(); j++) {
                    final ParameterMap aChild = child.getChild(j);
                    if ("uri".equals(aChild.id)) {
                        location = aChild.value;
                    }
                }
                final Entity entity = new Entity(1, id, location, (short) 0, "", subNamespace);
                // add the subcatalog to the current bundle
                c.addSubCatalog(entity, displayAllTabs);
            }
        }
        // The channel reaches the chain only after all its children are processed.
        catalogRequest.chain.addPayload(c);
    }

    private void parseSource(final ParameterMap entry) {
        final String namespace = entry.value;
        // "*" is used when the source has no id attribute.
        String id = "*";
        String location = null;
        String realm = null;
        boolean displayAllTabs = false;
        final Enumeration keys = entry.getAttributeNames();
        while (keys.hasMoreElements()) {
            final String k = (String) keys.nextElement();
            final String val = entry.getAttribute(k);
            // Attributes other than id, provider and transparent are ignored.
            if (k.equals("id")) {
                id = val; // use the catalog identifier used by application
            } else if (k.equals("provider")) {
                realm = val;
            } else if (k.equals("transparent")) {
                displayAllTabs = "true".equals(val);
            }
        }
        // The last uri child wins; with none, the location passed on is null.
        final int size = entry.getChildCount();
        for (int i = 0; i < size; i++) {
            final ParameterMap aChild = entry.getChild(i);
            if (aChild.id.equals("uri")) {
                location = aChild.value;
                // look up the content server for this source
                final ServerSession server = Namespace.getServer(namespace, location);
                // The provider is applied to the server of every uri child; without one, the
                // server's realm is left as it is.
                if (realm != null) {
                    server.realm = realm;
                }

            }
        }
        // copy these values to the data source of
        // the current catalog bundle
        catalogRequest.chain.addItem(id, location, namespace, displayAllTabs);
    }

    private void parseBundles(final ParameterMap catalogList) {
        final int size = catalogList.getChildCount();
        for (int i = 0; i < size; i++) {
            final ParameterMap child = catalogList.getChild(i);
            // Every child that is not a catalogBundle is treated as a content source.
            if ("catalogBundle".equals(child.groupId)) {
                // handle the catalog tree in each source
                parseBundle(child);
            } else {
                // process a source
                parseSource(child);
            }
        }
    }

    private void parseContentSources(final ParameterMap detail) {
        final int size = detail.getChildCount();
        for (int i = 0; i < size; i++) {
            final ParameterMap dchild = detail.getChild(i);
            // Only contentSources children are read; other detail children are ignored.
            if (dchild.id.equals("contentSources")) {
                parseBundles(dchild);
            }
        }
    }

    /**
     * Only details gets a sub-handler, and its collected tree is read in handleEnd.
     */
    public final XmlHandler createChildHandler(final String name, final int depth, final Hashtable attrs, final String cdata) {
        // new token details found
        if (name.equals("details")) {
            // create a sub-handler for details
            detailsParser = new DetailParser();
            return detailsParser;
        } else {
            // other elements are handled by this class
            return null;
        }
    }

    public final void handleStart(final String name, int depth, Hashtable attrs, String cdata) throws ActionException2 {
        // cookie, value and capability are handled here; super.handleStart still runs for every
        // element.
        if (name.equals("cookie")) {
            // cookie definition found
            cookieEntry = new Cookie((String) attrs.get("key"));
            // find type from string
            cookieEntry.type = Cookie.parseType((String) attrs.get("type"));
            final String ttl = (String) attrs.get("expirationDelta");
            // An absent or "0" expirationDelta leaves the cookie's expiry unchanged.
            if ((ttl != null) && (!ttl.equals("0"))) {
                // expiration date found, parse it
                cookieEntry.expiry = DateUtil.parseExpiry(ttl);
            }
            // For sim scope, setting 42 is copied into the cookie's simId.
            if ("sim".equals((String) attrs.get("scope"))) {
                // sim-scoped cookie
                cookieEntry.simId = Settings.getString((short) 42);
            }
        } else if (name.equals("value")) {
            // cookie value card
            if (cookieEntry != null) {
                // if we have a cookie, set the value
                cookieEntry.setValue(cdata);
            }
        } else if (name.equals("capability")) {
            // capability check
            Settings.enableCapability(MoshUtil.indexOfCapability(cdata));
        }
        // call handle start of super class
        super.handleStart(name, depth, attrs, cdata);
    }

    public final void handleEnd(final String name, final int depth) throws ActionException2 {
        // end of a cookie or of the details token
        if (name.equals("cookie")) {
            // Saved on the cookie end tag. Clearing it below makes a later value element outside a
            // cookie do nothing.
            Settings.saveCookie(cookieEntry);
            // result is not used
            cookieEntry.key.equals("addApplicationManager");
            cookieEntry = null;
        } else if (name.equals("details")) {
            // process the token
            parseContentSources(detailsParser.detail);
            // Cleared after use; the next details element creates a new parser.
            detailsParser = null;
        }
        // handle base implementation
        super.handleEnd(name, depth);
    }
}
