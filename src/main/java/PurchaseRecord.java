import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Image;

/**
 * One purchase of one entity: its delivered items (Records, the elements of this Vector) and the
 * texts the purchase history shows. PurchaseCache keeps each in its own "PURCH" store.
 */
public final class PurchaseRecord extends java.util.Vector implements BinarySerializable {

    /** The purchased entity, the key of the record. */
    public Entity entity;
    /** Purchase time in ms */
    public long timestamp = System.currentTimeMillis();
    public String displayName;
    public String seller;
    public String note;
    /** Set when a purchase paid by text message is active. */
    public boolean active = false;
    /** The purchase option the record was last updated for (upgrade, renewal, ended subscription). */
    private String itemName;

    public PurchaseRecord() {
    }

    public PurchaseRecord(Entity entity) {
        this.entity = entity;
        Channel channel = Channel.find(entity);
        if (channel != null) {
            displayName = channel.title;
        }
    }

    public final void activate() {
        active = true;
    }

    /** Records the purchased option as an item of this purchase; "" when it has no link. */
    public final void store(ItemData item) {
        Record record = new Record(item.getUrl() == null ? "" : item.getUrl());
        record.setAttribute((byte) 2, item.getThumbnail());
        addElement(record);
    }

    /** True when an item of this purchase is for the given purchase option. */
    public final boolean matches(String optionId) {
        for (int i = 0; i < size(); i++) {
            String id = ((Record) elementAt(i)).getAttribute((byte) 2);
            if (id != null && id.equals(optionId)) {
                return true;
            }
        }
        return false;
    }

    public final void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /** The provider (realm) of the entity's server, from the configuration. */
    public final String getSeller() {
        try {
            return Namespace.getServer(entity.namespace, entity.url).realm;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A purchase with no delivered item is not listed in the history. */
    public final boolean isHidden() {
        return isEmpty();
    }

    /** The second line of the history row: the option name, else the purchase date. */
    public final String getSummary() {
        return itemName != null ? itemName : MoshUtil.formatDate(new Date(timestamp), false);
    }

    /** The icon of the purchased entity's channel. */
    public final Image getImage(Resources resources, int key, int width, int height, boolean cache) {
        Channel channel = Channel.find(entity);
        return channel == null ? null : channel.createThumbnail(resources, key, width, height, cache);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        entity = Entity.read(in);
        timestamp = in.readLong();
        displayName = MoshUtil.readOptionalString(in);
        seller = MoshUtil.readOptionalString(in);
        note = MoshUtil.readOptionalString(in);
        active = in.readBoolean();
        itemName = MoshUtil.readOptionalString(in);
        removeAllElements();
        for (int n = in.readInt(); n > 0; n--) {
            addElement(Record.read(in));
        }
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        entity.write(out);
        out.writeLong(timestamp);
        MoshUtil.writeOptionalString(displayName, out);
        MoshUtil.writeOptionalString(seller, out);
        MoshUtil.writeOptionalString(note, out);
        out.writeBoolean(active);
        MoshUtil.writeOptionalString(itemName, out);
        out.writeInt(size());
        for (int i = 0; i < size(); i++) {
            ((Record) elementAt(i)).writeTo(out);
        }
    }
}
