import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * The subscription catalog of one channel: the attributes of its subscribableContent element and
 * the ServerConfig holding the subscription items, which ItemStore keeps in an "SI_" store keyed
 * by the channel entity's namespace and id.
 */
public final class Catalog {

    public Channel channel;
    public ServerConfig config;
    /** The type attribute: "automaticContinous", "manualContinous" or "" */
    public String deliveryMode = "";
    public String viewable;
    public String separatelyPurchasable;
    public Date validUntil;

    /** Becomes the catalog of the channel. */
    public Catalog(Channel channel) {
        this.channel = channel;
        channel.catalog = this;
    }

    /** Installs the items of a stored or received profile; null leaves no items. */
    public final void setConfig(ServerConfig config) {
        this.config = config;
        if (config != null) {
            config.owner = this;
        }
    }

    /** The items of the profile, or null without one. */
    public final Vector getItems() {
        return config == null ? null : config.items;
    }

    /** The item named by the purchase option key, or whose display name is the given URL. */
    public final ScheduledItem findItem(String key) {
        Vector items = getItems();
        for (int i = 0; items != null && i < items.size(); i++) {
            ScheduledItem item = (ScheduledItem) items.elementAt(i);
            if (item.name.equals(key) || item.getDisplayName().equals(key)) {
                return item;
            }
        }
        return null;
    }

    /** The last item was removed: the emptied profile is saved, which deletes its store. */
    public final void notifyEmpty() {
        ItemStore.save(config);
    }

    public final void setViewable(String viewable) {
        this.viewable = viewable;
    }

    public final void setSeparatelyPurchasable(String separatelyPurchasable) {
        this.separatelyPurchasable = separatelyPurchasable;
    }

    /** delta is in minutes from now; null leaves no limit. */
    public final void setValidUntil(String delta) {
        validUntil = DateUtil.parseExpiry(delta);
    }

    final void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(deliveryMode);
        MoshUtil.writeOptionalString(viewable, out);
        MoshUtil.writeOptionalString(separatelyPurchasable, out);
        out.writeLong(validUntil == null ? -1 : validUntil.getTime());
    }

    final void readFrom(DataInputStream in) throws IOException {
        deliveryMode = in.readUTF();
        viewable = MoshUtil.readOptionalString(in);
        separatelyPurchasable = MoshUtil.readOptionalString(in);
        long time = in.readLong();
        validUntil = time == -1 ? null : new Date(time);
        setConfig(ItemStore.load(this));
    }
}
