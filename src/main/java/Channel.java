import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One node of the content tree for one Entity: its metadata from the dataEntity/actionEntity
 * XML, its children (as Entities), purchase options (ItemData), client commands and optional
 * subscription Catalog. Live channels sit in a static cache keyed by entity; each is stored in
 * its own record store named by entity.getStoreName(). save() puts a channel in the cache and
 * marks it for writing; saveAll, close and closeAll write the marked ones.
 */
public class Channel implements ListItem, CallbackListener, BinarySerializable {

    private static Hashtable cache = new Hashtable();

    public Entity entity;
    public String title;
    public String subtitle;
    public String description;
    public String iconId;
    public String iconUri;
    /** Product image (screenshot) */
    public String imageUrl;
    /** Preview media location and its type */
    public String location;
    public String contentType;
    /** Type of the downloadable content as delivered */
    public String originalType;
    /** The more-info link */
    public String linkUrl;
    public String infoBody;
    public String helpBody;
    public String phoneNumber;
    public String email;
    public String skinUri;
    public int size;
    public String contentId;
    public String version;
    public String purpose;
    public Date expiry;
    public PromptMessage disclaimer;
    public Catalog catalog;
    public String secret;
    /** Sub-catalog entities, each followed by its Boolean "transparent" flag */
    public Vector subCatalogs = new Vector();
    /** The client action to run for the channel */
    public Runnable action;

    /** A load of the channel's content has finished. */
    public boolean loaded = false;
    /** Read from the store after its expiry date passed. */
    public boolean stale = false;
    /** Saved and not written yet */
    public boolean dirty = false;
    /** A bundle (type 4) grouping other feeds */
    public boolean isGroup;
    public boolean purchased = false;
    public boolean hasUpgrades = false;
    public boolean hasProduct = false;
    public boolean requiresPurchase = false;
    public int position = -1;
    public int itemCount = 0;
    public Date date;

    private Vector children = new Vector();
    private Vector options = new Vector();
    private Vector commands = new Vector();
    private Hashtable details = new Hashtable();
    private Hashtable skins = new Hashtable();

    public Channel(Entity entity) {
        this.entity = entity;
        isGroup = entity.type == 4;
    }

    /*************************************************************************
     * Cache and store
     *************************************************************************/

    /** The live channel of the entity, read from its store if needed; null when none exists. */
    public static Channel find(Entity entity) {
        if (entity == null) {
            return null;
        }
        Channel channel = (Channel) cache.get(entity);
        if (channel == null) {
            channel = new Channel(entity);
            // Store names are built from hash codes, so the stored entity is checked as well.
            if (!StoreManager.getInstance().readObject(entity.getStoreName(), channel)
                    || !channel.entity.equals(entity)) {
                return null;
            }
            cache.put(channel.entity, channel);
        }
        return channel;
    }

    public static Channel find(String id, String namespace, short flags) {
        return find(new Entity(-1, id, null, flags, null, namespace));
    }

    /** Finds the channel or creates an empty one in the cache; null for a null entity. */
    public static Channel of(Entity entity) {
        Channel channel = find(entity);
        if (channel == null && entity != null) {
            channel = new Channel(entity);
            cache.put(entity, channel);
        }
        return channel;
    }

    /**
     * The entity of a loaded channel with the given id that offers the given purchase option
     * (any option when optionId is null).
     */
    public static Entity findEntity(String id, String optionId) {
        for (Enumeration e = cache.elements(); e.hasMoreElements(); ) {
            Channel channel = (Channel) e.nextElement();
            if (channel.entity.id != null && channel.entity.id.equals(id)
                    && (optionId == null || channel.findItem(optionId) != null)) {
                return channel.entity;
            }
        }
        return null;
    }

    /** The loaded channels with a title, for the list of visited entities. */
    static Vector getLoaded() {
        Vector list = new Vector();
        for (Enumeration e = cache.elements(); e.hasMoreElements(); ) {
            Channel channel = (Channel) e.nextElement();
            if (channel.loaded && channel.title != null) {
                list.addElement(channel);
            }
        }
        return list;
    }

    /** Drops every channel from memory without writing; called before stores are deleted. */
    public static void clearCache() {
        cache.clear();
    }

    /** Writes the channels saved since the last write, reporting progress to the dialog. */
    public static void saveAll(Dialog dialog) {
        writeAll(dialog);
    }

    /** Writes every pending channel and empties the cache. */
    public static void closeAll() {
        writeAll(null);
        cache.clear();
    }

    private static void writeAll(ProgressListener progress) {
        Vector pending = new Vector();
        for (Enumeration e = cache.elements(); e.hasMoreElements(); ) {
            Channel channel = (Channel) e.nextElement();
            if (channel.dirty) {
                pending.addElement(channel);
            }
        }
        if (progress != null) {
            progress.onTotal(pending.size());
        }
        for (int i = 0; i < pending.size(); i++) {
            ((Channel) pending.elementAt(i)).write();
            if (progress != null) {
                progress.onProgress(i + 1);
            }
        }
    }

    private void write() {
        dirty = false;
        StoreManager.getInstance().writeObject(entity.getStoreName(), this);
    }

    /** Makes this the live channel of its entity and marks it for writing. */
    public final void save() {
        dirty = true;
        cache.put(entity, this);
    }

    /** Makes this the live channel of its entity for this run, without writing it. */
    public final void load() {
        cache.put(entity, this);
    }

    /** Writes the channel if needed and drops it from memory. */
    public final void close() {
        if (dirty) {
            write();
        }
        cache.remove(entity);
    }

    /** An update of the channel has ended. */
    public final void complete() {
        loaded = true;
        stale = false;
    }

    /** A parsed entity needs at least its name. */
    public final boolean isComplete() {
        return title != null;
    }

    /** The content is loaded again when the channel is shown next. */
    public final void resetState() {
        loaded = false;
    }

    /** Drops the children, e.g. earlier search results or the catalogs of an old configuration. */
    public final void clear() {
        children.removeAllElements();
        subCatalogs.removeAllElements();
    }

    /** Takes over the content of another channel; the entity stays. */
    public final void copyFrom(Channel other) {
        Entity own = entity;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            other.writeTo(new DataOutputStream(bytes));
            readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        } catch (IOException e) {
        }
        entity = own;
        catalog = other.catalog;
        disclaimer = other.disclaimer;
    }

    /**
     * The channel changed: it is saved, and the page in front is refreshed when it shows this
     * channel or a child.
     */
    public final void refresh() {
        stale = false;
        save();
        App app = App.getInstance();
        PageController page = app == null ? null : app.getController();
        Channel shown = page == null ? null : page.getCurrentPage();
        if (shown != null && (shown.entity.equals(entity) || shown.children.contains(entity))) {
            page.refreshAfterUpdate();
        }
    }

    /*************************************************************************
     * ListItem and icon
     *************************************************************************/

    /**
     * The channel icon scaled to fit, from the store; a missing icon with a known address is
     * downloaded and onResult refreshes the page. Null while there is no icon.
     */
    public final Image createThumbnail(Resources resources, int key, int width, int height, boolean cache) {
        if (iconId == null) {
            return null;
        }
        Image image = CachedImage.getScaled(getKey(), iconId, width, height);
        if (image == null && iconUri != null) {
            CachedImage.getOrLoad(getKey(), iconId, iconUri, this);
        }
        return image;
    }

    public final String getTitle() {
        return title;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getUrl() {
        return linkUrl;
    }

    /** Identifies the channel's icons (ICO store name and memory cache key). */
    public final String getKey() {
        return entity.namespace + "/" + entity.id;
    }

    /** The icon is stored. */
    public final void onResult(CachedImage cachedImage) {
        refresh();
    }

    /** A skin update ended; a new look is shown at once. */
    public final void handle(Resources result) {
        if (result.ok) {
            refresh();
        }
    }

    /*************************************************************************
     * Children
     *************************************************************************/

    public final void addChild(Entity child) {
        if (!children.contains(child)) {
            children.addElement(child);
        }
    }

    /** The child entities, changed in place by callers that then save. */
    public final Vector getChildren() {
        return children;
    }

    public final int getChildCount() {
        return children.size();
    }

    public final ChildList getChildList() {
        return new ChildList(children);
    }

    public final void setChildren(ChildList list) {
        children = list.entities();
    }

    /** A new Vector of the child entities; with available set, only those with a channel. */
    public final Vector getEntities(boolean available) {
        Vector list = new Vector();
        for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
            Entity child = (Entity) e.nextElement();
            if (!available || find(child) != null) {
                list.addElement(child);
            }
        }
        return list;
    }

    /** The entities whose stores make up this page: its own and its children's. */
    public final Vector getSources() {
        Vector sources = getEntities(false);
        sources.insertElementAt(entity, 0);
        return sources;
    }

    /** A sub-catalog of a bundle; a transparent one is listed with its own children. */
    public final void addSubCatalog(Entity child, boolean transparent) {
        addChild(child);
        subCatalogs.addElement(child);
        subCatalogs.addElement(new Boolean(transparent));
    }

    /** A client command parsed inside the entity; a visible one becomes the channel's action. */
    public final void add(final SmsPurchaseScreen command) {
        command.entity = entity;
        commands.addElement(command);
        if (!command.hidden) {
            action = new Runnable() {
                public void run() {
                    command.execute();
                }
            };
        }
    }

    /*************************************************************************
     * Purchase options and subscriptions
     *************************************************************************/

    public final void addItem(ItemData option) {
        options.addElement(option);
        if (option.getContentType().equals("upgrade")) {
            hasUpgrades = true;
        }
    }

    public final int getOptionCount() {
        return options.size();
    }

    public final ItemData getOption(int index) {
        return (ItemData) options.elementAt(index);
    }

    /** The option whose purchase option id (thumbnail) is the key. */
    public final ItemData findItem(String key) {
        for (int i = 0; i < options.size(); i++) {
            ItemData option = (ItemData) options.elementAt(i);
            if (key != null && key.equals(option.getThumbnail())) {
                return option;
            }
        }
        return null;
    }

    /** The options of one content type ("upgrade", "subscription", ...); never null. */
    public final Vector findByType(String contentType) {
        Vector list = new Vector();
        for (int i = 0; i < options.size(); i++) {
            ItemData option = (ItemData) options.elementAt(i);
            if (option.getContentType().equals(contentType)) {
                list.addElement(option);
            }
        }
        return list;
    }

    /** The subscription item named by an option key, or whose display name is the URL. */
    public final ScheduledItem findScheduled(String key) {
        return catalog == null ? null : catalog.findItem(key);
    }

    /** The subscription items that an upgrade option applies to; never null. */
    public final Vector getUpgrades() {
        Vector list = new Vector();
        Vector items = catalog == null ? null : catalog.getItems();
        for (int i = 0; items != null && i < items.size(); i++) {
            ScheduledItem item = (ScheduledItem) items.elementAt(i);
            if (item.hasUpgrade()) {
                list.addElement(item);
            }
        }
        return list;
    }

    /** True when a subscription item of the catalog is still in use. */
    public final boolean hasSubscription() {
        Vector items = catalog == null ? null : catalog.getItems();
        for (int i = 0; items != null && i < items.size(); i++) {
            if (((ScheduledItem) items.elementAt(i)).getState() != -1) {
                return true;
            }
        }
        return false;
    }

    /** The channel was bought through a purchase link. */
    public final boolean isOwned() {
        return purchased;
    }

    public final boolean hasCatalog() {
        return catalog != null;
    }

    public final void setHasProduct() {
        hasProduct = true;
    }

    public final void setRequiresPurchase() {
        requiresPurchase = true;
    }

    /*************************************************************************
     * Metadata
     *************************************************************************/

    public final void setTimeStamp(String timeStamp) {
        entity.timeStamp = timeStamp;
    }

    public final void setNamespace(String namespace) {
        entity.namespace = namespace;
    }

    public final void setPreviewMime(String mime) {
        contentType = mime;
    }

    public final void setMime(String mime) {
        originalType = mime;
    }

    public final void setInfoBody(String text) {
        infoBody = text;
    }

    public final void setHelpBody(String text) {
        helpBody = text;
    }

    public final void setPurpose(String text) {
        purpose = text;
    }

    /** A skin the channel uses, with its timestamp. */
    public final void putSkin(String skinId, String timeStamp) {
        skins.put(skinId, timeStamp);
    }

    public final void setDetail(String identifier, String value) {
        if (identifier != null && value != null) {
            details.put(identifier, value);
        }
    }

    /** The detail sent with identifier "group.key", e.g. "share.uri". */
    public final String getDetail(String group, String key) {
        return (String) details.get(group + "." + key);
    }

    /*************************************************************************
     * Store format
     *************************************************************************/

    public final void writeTo(DataOutputStream out) throws IOException {
        entity.write(out);
        String[] texts = { title, subtitle, description, iconId, iconUri, imageUrl, location,
            contentType, originalType, linkUrl, infoBody, helpBody, phoneNumber, email, skinUri,
            contentId, version, purpose, secret };
        for (int i = 0; i < texts.length; i++) {
            MoshUtil.writeOptionalString(texts[i], out);
        }
        out.writeInt(size);
        out.writeInt(position);
        out.writeInt(itemCount);
        out.writeLong(expiry == null ? -1 : expiry.getTime());
        out.writeLong(date == null ? -1 : date.getTime());
        out.writeBoolean(loaded);
        out.writeBoolean(purchased);
        out.writeBoolean(hasUpgrades);
        out.writeBoolean(hasProduct);
        out.writeBoolean(requiresPurchase);
        out.writeInt(children.size());
        for (int i = 0; i < children.size(); i++) {
            ((Entity) children.elementAt(i)).write(out);
        }
        out.writeInt(subCatalogs.size() / 2);
        for (int i = 0; i + 1 < subCatalogs.size(); i += 2) {
            ((Entity) subCatalogs.elementAt(i)).write(out);
            out.writeBoolean(((Boolean) subCatalogs.elementAt(i + 1)).booleanValue());
        }
        out.writeInt(options.size());
        for (int i = 0; i < options.size(); i++) {
            ((ItemData) options.elementAt(i)).writeTo(out);
        }
        out.writeInt(commands.size());
        for (int i = 0; i < commands.size(); i++) {
            ((SmsPurchaseScreen) commands.elementAt(i)).writeTo(out);
        }
        ObjectSerializer.writeObject(out, details);
        ObjectSerializer.writeObject(out, skins);
        out.writeBoolean(catalog != null);
        if (catalog != null) {
            catalog.writeTo(out);
        }
    }

    public final void readFrom(DataInputStream in) throws IOException {
        entity = Entity.read(in);
        isGroup = entity.type == 4;
        title = MoshUtil.readOptionalString(in);
        subtitle = MoshUtil.readOptionalString(in);
        description = MoshUtil.readOptionalString(in);
        iconId = MoshUtil.readOptionalString(in);
        iconUri = MoshUtil.readOptionalString(in);
        imageUrl = MoshUtil.readOptionalString(in);
        location = MoshUtil.readOptionalString(in);
        contentType = MoshUtil.readOptionalString(in);
        originalType = MoshUtil.readOptionalString(in);
        linkUrl = MoshUtil.readOptionalString(in);
        infoBody = MoshUtil.readOptionalString(in);
        helpBody = MoshUtil.readOptionalString(in);
        phoneNumber = MoshUtil.readOptionalString(in);
        email = MoshUtil.readOptionalString(in);
        skinUri = MoshUtil.readOptionalString(in);
        contentId = MoshUtil.readOptionalString(in);
        version = MoshUtil.readOptionalString(in);
        purpose = MoshUtil.readOptionalString(in);
        secret = MoshUtil.readOptionalString(in);
        size = in.readInt();
        position = in.readInt();
        itemCount = in.readInt();
        long time = in.readLong();
        expiry = time == -1 ? null : new Date(time);
        stale = expiry != null && expiry.getTime() < System.currentTimeMillis();
        time = in.readLong();
        date = time == -1 ? null : new Date(time);
        loaded = in.readBoolean();
        purchased = in.readBoolean();
        hasUpgrades = in.readBoolean();
        hasProduct = in.readBoolean();
        requiresPurchase = in.readBoolean();
        children = new Vector();
        for (int n = in.readInt(); n > 0; n--) {
            children.addElement(Entity.read(in));
        }
        subCatalogs = new Vector();
        for (int n = in.readInt(); n > 0; n--) {
            subCatalogs.addElement(Entity.read(in));
            subCatalogs.addElement(new Boolean(in.readBoolean()));
        }
        options = new Vector();
        for (int n = in.readInt(); n > 0; n--) {
            ItemData option = new ItemData();
            option.readFrom(in);
            options.addElement(option);
        }
        commands = new Vector();
        action = null;
        for (int n = in.readInt(); n > 0; n--) {
            SmsPurchaseScreen command = new SmsPurchaseScreen(-1);
            command.readFrom(in);
            add(command);
        }
        details = (Hashtable) ObjectSerializer.readObject(in);
        skins = (Hashtable) ObjectSerializer.readObject(in);
        catalog = null;
        if (in.readBoolean()) {
            new Catalog(this).readFrom(in);
        }
    }
}
