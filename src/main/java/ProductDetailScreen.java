/*
 * Shows a product's details in a message screen: title, an image or progress bar, purchase
 * options, description, purchase text blocks, and catalog or upgrade items. When setting 60 is on
 * and the product has an image URL, the constructor queues a ProxyConfig download that reports
 * back to this screen. updateProgress advances the bar. onDataReceived or onError clears the
 * loader and bar and redraws. Each rebuildScreen call empties the container and refills it from
 * scratch. The static paintProduct can fill any container.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class ProductDetailScreen extends MessageScreen
		implements QueryListener {
	private ProxyConfig loader;
	private BaseView imageHolder;
	private ProgressBar progressBar;

	private Channel product;

	public ProductDetailScreen(Channel product) {
		super(Strings.get(81), true);

		this.product = product;

		// The image is fetched only with setting 60 on and a non-empty URL; otherwise progressBar
		// stays null and no cancel command is offered.
		if (Settings.isEnabled((short) 60) &&
			product.imageUrl != null && product.imageUrl.length() > 0) {

			loader = new ProxyConfig(product.imageUrl, this);
			RequestDispatcher.getInstance().enqueue(loader);

			progressBar = new ProgressBar();

			ComponentSlot anchor = new ComponentSlot(progressBar);

			anchor.setMargin(10, 10);
			anchor.setSize(0, 10);
		}

		rebuildScreen();
	}

	private void rebuildScreen() {
		// The content is cleared and refilled while holding the shared BaseView lock. The
		// controller's screen refresh and invalidate happen after the lock is released.
		synchronized (BaseView.getLock()) {
			Container c = super.content;
			c.clear();

			if (product != null) {
				MessageScreen.appendLine(c, product.title, Resources.getInstance());
			}

			Spacer2 image = null;
			// A downloaded image takes precedence over the progress bar. If neither exists,
			// paintProduct falls back to the product's thumbnail.
			if (imageHolder != null) image = imageHolder.currentScreen;
			else if (progressBar != null) image = progressBar.currentScreen;

			paintProduct(c, product, image, true);

			super.content.update();
		}

		App.getInstance().getController().screen.refresh();
		invalidate();
	}

	public final void addCommands(CommandBar bar) {
		// Cancel is offered only while progressBar is set, that is, while a download is still
		// pending.
		if (progressBar != null) bar.addCommand(CommandBar.cancel);
		bar.addCommand(CommandBar.back);
	}

	public final void onCommand(Command c) {
		if (c == CommandBar.cancel) {
			// Cancel only stops the download; the screen stays open until back is chosen.
			if (loader != null) loader.cancel();
		} else if (c == CommandBar.back) {
			ScreenManager.getInstance().remove(this);
		}
	}

	/**
	 * Appends, in order, the image or notice, the purchase options, the description, the text
	 * blocks and the extras. A null container throws, and a null product appends nothing.
	 */
	public static void paintProduct(Container c, Channel product,
			Spacer2 image, boolean fullScreen) {

		if (c == null) throw new IllegalArgumentException();
		if (product == null) return;

		Resources r = Resources.getInstance();

		// Fall back to the product's own image
		if (image == null) {
			Image original;

			if ((original = product.createThumbnail(r, 0, 0, 0, false)) != null) {
				ImageSource source = ImageSource.create(original);

				image = source.currentScreen;
			}
		}

		// Show a notice text in place of the image, or the image itself
		if (product.entity.type == 1 &&
			!ScreenState.isActive(product) && !fullScreen) {

			// Runs for type-1 entities that are not active in ScreenState and not drawn full
			// screen. rebuildScreen always passes true, so only other callers of paintProduct
			// reach this notice.
			MessageScreen.appendSpacer(c, 5);
			MessageScreen.appendFieldAligned(c, Strings.get(35),
					Resources.getInstance().getStyle((short) 411),
					2, 17, 20, 20);
			MessageScreen.appendSpacer(c, 25);
		} else {
			if (image != null) c.add(image);
		}

		paintPurchaseOptions(c, product, r);

		MessageScreen.appendText(c, product.description);
		paintTextBlocks(c, product, r);
		paintExtras(c, product, r);
	}

	private static void paintPurchaseOptions(Container parent,
			Channel p, Resources r) {

		int count = p.getOptionCount();
		// A single option prints only its price line. Several options print a header, then a
		// description and price row for each option that passes the filters.
		if (count == 1) {
			ItemData o = p.getOption(0);

			// A sole subscription option is only shown when the product
			// has no subscription
			if (!o.getContentType().equals("subscription")
				|| !p.hasSubscription()) {

				TextStyle style = r.getStyle((short) 407);
				String price;

				// No line is shown when the option has no title.
				if ((price = o.getTitle()) != null) {
					MessageScreen.appendField(parent, Strings.format(87, new String[] { price }),
							style, Integer.MAX_VALUE,
							MoshUtil.defaultAlign | 0x10);
				}
			}
		} else if (count > 1) {
			boolean drawn = false;
			TextStyle header = r.getStyle((short) 407);
			for (int i = 0; i < p.getOptionCount(); i++) {
				ItemData o = p.getOption(i);

				ScheduledItem current;

				// Show upgrades only when they match their scheduled item
				if (o.getContentType().equals("upgrade") &&
					((current = p.findScheduled(o.getUrl())) == null ||
					!current.getDisplayName().equals(o.getUrl())))
					 continue;

				// Subscription options whose catalog item has state 0 are left out.
				if (o.getContentType().equals("subscription") &&
					(current = p.catalog.findItem(o.getThumbnail())) != null &&
					 current.getState() == 0)
					continue;

				// The header is written at the first option that survives the filters, so no
				// header appears if every option is skipped.
				if (!drawn) {
					MessageScreen.appendField(parent, Strings.get(88),
							header, Integer.MAX_VALUE,
							MoshUtil.defaultAlign | 0x10);

					drawn = true;
				}
				String description = o.getSubtitle();
				String price = o.getTitle();

				// An empty subtitle falls back to the thumbnail value, and an empty title shows
				// "-".
				if (description == null || "".equals(description)) {
					description = o.getThumbnail();
				}

				if (price == null || "".equals(price)) {
					price = "-";
				}

				MessageScreen.appendLabeledText(parent, description, price, r);
			}
		}
	}

	private static void paintExtras(Container parent,
			Channel p, Resources r) {

		Vector items;

		// If the entity has a valid catalog, display it
		if (p.hasCatalog() && (items = p.catalog.getItems()) != null) {
			paintItemList(parent, items, p, r);
		}

		// If the entity has upgrades & downgrades, display them
		if (p.hasUpgrades && (items = p.getUpgrades()) != null) {
			// When both a catalog and upgrades exist, both lists are painted, each under its own
			// copy of header 386.
			paintItemList(parent, items, p, r);
		}
	}

	private static void paintItemList(Container parent, Vector items,
			Channel p, Resources r) {
		TextStyle style = r.getStyle((short) 407);

		MessageScreen.appendField(parent, Strings.get(386),
				style, Integer.MAX_VALUE, MoshUtil.defaultAlign | 0x10);

		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			ScheduledItem item = (ScheduledItem)e.nextElement();

			String description;
			ItemData option;

			// The description falls back from the item's own text, to its upgrade option's
			// subtitle, to the subtitle of the product option named after the item. It can still
			// end up null.
			if ((description = item.description) == null ||
					description.equals("")) {
				if ((option = item.findUpgrade()) != null)
					description = option.getSubtitle();
			}

			if ((description == null || description.equals(""))
				&& (option = p.findItem(item.name)) != null) {
				description = option.getSubtitle();
			}

			MessageScreen.appendField(parent, description,
					style, Integer.MAX_VALUE, MoshUtil.defaultAlign | 0x10);

			int quota = item.size;
			Date expiresOn = item.expiryDate;
			double value = item.ratio;

			// The expiry, quota and ratio rows appear only when set: a non-null date, a quota
			// above 0, and a ratio above 0.0.
			if (expiresOn != null)
				MessageScreen.appendLabeledText(parent,
						Strings.get(437), MoshUtil.formatDate(expiresOn, false), r);

			if (quota > 0) {
				MessageScreen.appendLabeledText(parent, Strings.get(440),
						Integer.toString(quota), r);
			}

			if (value > 0.0) {
				MessageScreen.appendLabeledText(parent, Strings.get(441),
						Double.toString(value), r);
			}
		}
	}

	private static void paintTextBlocks(Container parent,
			Channel p, Resources r) {
		boolean headerPainted = false;
		// Text blocks are attribute 17 of each cached purchase record for the entity. Null rows
		// and rows without the attribute are skipped.
		Vector rows = PurchaseCache.get(p.entity);

		if (rows == null) return;

		for (Enumeration e = rows.elements(); e.hasMoreElements();) {
			Record purchaseRow = (Record)e.nextElement();

			if (purchaseRow == null) continue;

			String text;
			if ((text = purchaseRow.getAttribute((byte) 17)) == null)
				continue;

			if (!headerPainted) {
				// Header 91 is written once, before the first block, with a leading newline
				// separating it from the description.
				MessageScreen.appendField(parent, "\n" + Strings.get(91),
						r.getStyle((short) 407),
						Integer.MAX_VALUE, MoshUtil.defaultAlign | 0x10);

				headerPainted = true;
			}

			MessageScreen.appendText(parent, text);
		}
	}

	public final void onStateChange(Object source, short state) {}
	public final boolean isLive() { return false; }

	public final void updateProgress(long current, long total) {
		if (progressBar != null) {
			progressBar.total = total;
			progressBar.setProgress(current);
		}
	}

	public final void onDataReceived(Object attachment, byte[] data) {
		// Clearing loader and progressBar first makes the rebuild drop the bar, and makes a later
		// addCommands drop cancel.
		this.loader = null;
		this.progressBar = null;

		try {
			Image icon;
			// If decoding throws, imageHolder stays null and the thumbnail fallback is used.
			if ((icon = Image.createImage(data, 0, data.length)) != null)
				imageHolder = ImageSource.create(icon);
		} catch (Exception ignored) {
			imageHolder = null;
		}

		rebuildScreen();
	}

	/**
	 * On failure the bar is removed and the screen is redrawn with the product's thumbnail, if it
	 * has one.
	 */
	public final boolean onError(Object attachment, ActionException2 e) {
		this.loader = null;
		this.progressBar = null;

		rebuildScreen();

		return false;
	}

	public final void addEvent(ConnectionOptions options) { }

}
