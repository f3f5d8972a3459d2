/*
 * Holds one catalog item's attributes as strings in an array keyed by the byte constants, and
 * turns them into answers: flags are true only for the exact text "true", the display name prefers
 * a non-empty price over the name, and purchase need follows from content type, purchase code and
 * price level. readFrom and writeTo move the serialized slots through a stream as optional strings
 * in one fixed order. toPayload wraps a product Entity in a Channel, using the entity
 * Channel.findEntity returns when there is one and building one from the key, id and display name
 * when there is not.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Values are stored by index, using the byte constants; index 4 (PARENT) holds the channel that
 * offers the option and, like CHUNK_SIZE, is not serialized.
 */
public final class ItemData implements BinarySerializable {
	public static byte TITLE=0;
	public static byte SUBTITLE=1;
	public static byte THUMBNAIL=2;
	public static byte TARGET=3;
	public static byte PARENT=4;
	public static byte CONTENT_TYPE=5;
	public static byte PRICE=6;
	public static byte NAME=7;
	public static byte PURCHASE_CODE=8;
	public static byte PRODUCT_KEY=9;
	public static byte PRODUCT_ID=10;
	public static byte CHUNK_SIZE=11;
	public static byte URL=12;
	public static byte DESCRIPTION=13;
	public static byte PAID=14;
	public static byte VALIDITY=15;
	public static byte FEATURED=16;
	public static byte DOWNLOAD_COUNT=17;
	public static byte PRICE_LEVEL=18;
	public static byte CREDITS=19;
	public static byte LAUNCHABLE=20;
	/**
	 * Array length; an index at or above it is ignored by setField, so a new constant needs this
	 * raised.
	 */
	public static byte FIELD_COUNT=21;
	/**
	 * Getters cast to String, so a non-String stored in a read slot throws ClassCastException when
	 * read or written.
	 */
	public Object[] fields=new Object[FIELD_COUNT];

	public final void setField(byte type, Object value) {
		// Out-of-range indices such as -1 or 21 are silently dropped rather than throwing.
		if (type >= 0 && type < FIELD_COUNT)
			fields[type]=value;
	}

	public final String getTitle() {
		return (String)fields[TITLE];
	}

	public final String getSubtitle() {
		return (String)fields[SUBTITLE];
	}

	public final String getThumbnail() {
		return (String)fields[THUMBNAIL];
	}

	public final boolean isPaid() {
		// Only the exact text "true" counts; null, "TRUE" or "yes" all give false.
		if (fields[PAID] == null || !((String)fields[PAID]).equals("true"))
			return false;
		return true;
	}

	public final boolean isFeatured() {
		// Same exact-match rule as isPaid.
		if (fields[FEATURED] == null || !((String)fields[FEATURED]).equals("true"))
			return false;
		return true;
	}

	public final String getDisplayName() {
		String priceValue=(String)fields[PRICE];
		if (priceValue == null)
			priceValue="";
		String nameValue=(String)fields[NAME];
		if (nameValue == null)
			nameValue="";
		// Price "1.99" with name "Song" gives "1.99"; null or empty price gives the name, and ""
		// when both are absent.
		if (priceValue.equals(""))
			return nameValue;
		return priceValue;
	}

	public final String getDescription() {
		return (String)fields[DESCRIPTION];
	}

	public final String getUrl() {
		return (String)fields[URL];
	}

	public final boolean isFree() {
		// Only an explicitly empty price is free; a null price gives false here.
		return "".equals(fields[PRICE]);
	}

	public final String getContentType() {
		// An absent content type reads as "content", which requiresPurchase treats as not needing
		// a purchase.
		if ((String)fields[CONTENT_TYPE] == null)
			return "content";
		return (String)fields[CONTENT_TYPE];
	}

	private String getProductId() {
		return (String)fields[PRODUCT_ID];
	}

	private int getPriceLevel() {
		if (fields[PRICE_LEVEL] == null)
			return -1;
		// Absent gives -1; a non-numeric value throws NumberFormatException through
		// requiresPurchase.
		return Integer.parseInt((String)fields[PRICE_LEVEL]);
	}

	public final boolean hasProduct() {
		if (fields[PRODUCT_KEY] != null && !((String)fields[PRODUCT_KEY]).equals(""))
			return true;
		return false;
	}

	public final Channel toPayload() {
		// A product known to Channel.findEntity takes priority over building a new type-1 Entity.
		Entity entity=findProduct();
		if (entity == null) {
			String productKey=getProductKey();
			String productId=getProductId();
			String displayName=getDisplayName();
			// getDisplayName returns "" rather than null, so the key and id decide; when either is
			// missing, null is passed to Channel.of.
			if (productKey != null && productId != null && displayName != null)
				entity=new Entity(1, productKey, displayName, (short)0, "", productId);
		}
		return Channel.of(entity);
	}

	public final Entity findProduct() {
		return Channel.findEntity((String)fields[PRODUCT_KEY], (String)fields[PRODUCT_ID]);
	}

	public final String getProductKey() {
		return (String)fields[PRODUCT_KEY];
	}

	public final boolean requiresPurchase() {
		// False only when the type is none of subscription, renew or upgrade, the code is null or
		// empty and the level is at most 0: type "content", no code, level "0" gives false; level
		// "2" gives true.
		if (!getContentType().equals("subscription") && !getContentType().equals("renew") && !getContentType().equals("upgrade") && (fields[PURCHASE_CODE] == null || ((String)fields[PURCHASE_CODE]).equals("")) && getPriceLevel() <= 0)
			return false;
		return true;
	}

	/**
	 * Stream order differs from index order and must match writeTo exactly; CHUNK_SIZE is not
	 * serialized.
	 */
	public final void readFrom(DataInputStream input) throws IOException {
		fields[TITLE]=MoshUtil.readOptionalString(input);
		fields[SUBTITLE]=MoshUtil.readOptionalString(input);
		fields[THUMBNAIL]=MoshUtil.readOptionalString(input);
		fields[PAID]=MoshUtil.readOptionalString(input);
		fields[PRICE]=MoshUtil.readOptionalString(input);
		fields[DOWNLOAD_COUNT]=MoshUtil.readOptionalString(input);
		fields[VALIDITY]=MoshUtil.readOptionalString(input);
		fields[NAME]=MoshUtil.readOptionalString(input);
		fields[CONTENT_TYPE]=MoshUtil.readOptionalString(input);
		fields[PRICE_LEVEL]=MoshUtil.readOptionalString(input);
		fields[CREDITS]=MoshUtil.readOptionalString(input);
		fields[TARGET]=MoshUtil.readOptionalString(input);
		fields[URL]=MoshUtil.readOptionalString(input);
		fields[PURCHASE_CODE]=MoshUtil.readOptionalString(input);
		fields[PRODUCT_KEY]=MoshUtil.readOptionalString(input);
		fields[PRODUCT_ID]=MoshUtil.readOptionalString(input);
		fields[DESCRIPTION]=MoshUtil.readOptionalString(input);
		fields[LAUNCHABLE]=MoshUtil.readOptionalString(input);
		fields[FEATURED]=MoshUtil.readOptionalString(input);
	}

	/**
	 * Writes the same 19 slots in the same order readFrom reads them.
	 */
	public final void writeTo(DataOutputStream output) throws IOException {
		MoshUtil.writeOptionalString((String)fields[TITLE], output);
		MoshUtil.writeOptionalString((String)fields[SUBTITLE], output);
		MoshUtil.writeOptionalString((String)fields[THUMBNAIL], output);
		MoshUtil.writeOptionalString((String)fields[PAID], output);
		MoshUtil.writeOptionalString((String)fields[PRICE], output);
		MoshUtil.writeOptionalString((String)fields[DOWNLOAD_COUNT], output);
		MoshUtil.writeOptionalString((String)fields[VALIDITY], output);
		MoshUtil.writeOptionalString((String)fields[NAME], output);
		MoshUtil.writeOptionalString((String)fields[CONTENT_TYPE], output);
		MoshUtil.writeOptionalString((String)fields[PRICE_LEVEL], output);
		MoshUtil.writeOptionalString((String)fields[CREDITS], output);
		MoshUtil.writeOptionalString((String)fields[TARGET], output);
		MoshUtil.writeOptionalString((String)fields[URL], output);
		MoshUtil.writeOptionalString((String)fields[PURCHASE_CODE], output);
		MoshUtil.writeOptionalString((String)fields[PRODUCT_KEY], output);
		MoshUtil.writeOptionalString((String)fields[PRODUCT_ID], output);
		MoshUtil.writeOptionalString((String)fields[DESCRIPTION], output);
		MoshUtil.writeOptionalString((String)fields[LAUNCHABLE], output);
		MoshUtil.writeOptionalString((String)fields[FEATURED], output);
	}
}
