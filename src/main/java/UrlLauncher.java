/**
 * Opens a purchase record's link. With no item given, the first record is used and marked used
 * even when a selection dialog then opens for records of more than one entry. rtsp and rtp links
 * go to a LinkPrompt, tel links to UrlLauncher2, and anything else, null included, to a
 * MediaPlayerController.
 */
public abstract class UrlLauncher {
	public static void openLink(PurchaseRecord record, Record item, boolean skipSelection) {
		String url;
		if (item == null) {
			Record first=(Record) record.elementAt(0);
			url=first.getUrl();
			first.markUsed();
		} else {
			url=item.getUrl();
			item.markUsed();
		}
		if (record.size() > 1 && !skipSelection && item == null) {
			new RecordDialog(record, RecordDialog.SELECT_MODE, Strings.get(484));
			return;
		}
		if ((url == null) ? false : (url.startsWith("rtsp://") ? true : url.startsWith("rtp://"))) {
			new LinkPrompt(record.displayName, url);
			return;
		}
		if (url != null && url.startsWith("tel:")) {
			UrlLauncher2.open(url);
			return;
		} else {
			if (item == null)
				item=(Record) record.elementAt(0);
			new MediaPlayerController(record, item);
			return;
		}
	}
}
