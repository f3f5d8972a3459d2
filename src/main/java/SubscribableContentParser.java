/*
 * Reads the attributes of subscribableContent, childAccesibility and validUntil elements into a
 * Catalog for the given Channel. subscribableContent must come first: it creates the Catalog,
 * applies any ServerConfig that ItemStore.load returns, and records the type attribute as
 * deliveryMode. The two later elements then write into that Catalog. Elements with a text value
 * are skipped entirely, and onError discards every error.
 */
import java.util.Hashtable;

/**
 * SubscribableContentParser parses element subscribableContent and its content.
 *
 */

public final class SubscribableContentParser implements XmlHandler {

	private Channel product;
	private Catalog content;

	/**
	 * Creates a parser for the given product.
	 */
	public SubscribableContentParser(Channel product) {
		this.product = product;
	}

	private void parseAttribute(Hashtable atts, String qname) {
		if ("subscribableContent".equals(qname)) {
			content = new Catalog(product);

			ServerConfig config;

			// If stored data is available, apply it
			if ((config = ItemStore.load(content)) != null)
				content.setConfig(config);

			atts.get("version");

			String type = (String)atts.get("type");

			if (type != null)
				content.deliveryMode = type;

			return;
		}

		if ("childAccesibility".equals(qname)) {
			String value = (String)atts.get("viewable");

			if (value != null) content.setViewable(value);

			value = (String)atts.get("separatelyPurchasable");

			if (value != null) content.setSeparatelyPurchasable(value);

			return;
		}

		if ("validUntil".equals(qname)) {
			String expiry = (String)atts.get("delta");

			content.setValidUntil(expiry);

			return;
		}
	}

	public final void startElement(String name, int nest,
						Hashtable atts, String value)
			throws ActionException2 {
		if (value != null) return;

		parseAttribute(atts, name);
	}

	public final void endElement(String qName, int nest) { }

	public final void onError(ActionException2 e) throws ActionException2 { }
}
