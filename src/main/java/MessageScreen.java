import javax.microedition.lcdui.Image;

public class MessageScreen extends BaseScreen {
	public Form2 content;
	
	public MessageScreen(String title, boolean scrollable) {
		this.content = new Form2(scrollable);
		setView(content);
		Resources res = Resources.getInstance();
		appendImage(this.content, res.getImage((short) 202), true, 0);
		setTitle(title);
	}
	
	public MessageScreen(String title, String channelTitle, String message, boolean scrollable) {
		this(title, scrollable);
		Resources res = Resources.getInstance();
		appendLine(content, channelTitle, res);
		appendText(content, message);
	}
	
	/**
	 * Appends text to container, automatically flows and formats.
	 * @param c
	 * @param text
	 */
	public static void appendText(Container c, String text) {
		if (text != null) {
			Resources res = Resources.getInstance();
			appendField(c, text, res.getStyle((short) 406), Integer.MAX_VALUE , MoshUtil.defaultAlign | 0x10);
		}
	}


	public static void appendLine(Container container, String text, Resources resources) {
		if (text != null) {
			appendField(container, text, resources.getStyle((short) 410), 2, 17);
		}
	}

	/**
	 * Appends a formatted field/value line to container
	 * @param c
	 * @param field
	 * @param value
	 * @param res
	 */
	public static void appendLabeledText(Container c, final String field, final String value, Resources res) {
		TextStyle valueStyle = res.getStyle((short) 406);
		res.getStyle((short) 407);
		appendField(c, Strings.format(89, new String[] { field, value }), valueStyle, 1, MoshUtil.defaultAlign | 0x10);
	}
	
	/**
	 * Appends text block to container, with automatic flowing/formatting.
	 * @param c
	 * @param text
	 * @param style
	 */
	public static void appendField(Container c, String text, TextStyle style, int maxLines, int mode) {
		appendFieldAligned(c, text, style, maxLines, mode, 0, 0);
	}

	/**
	 * Appends text block to container, with automatic flowing/formatting.
	 * @param c
	 * @param text
	 * @param style
	 */
	public static void appendFieldAligned(Container c, String text, TextStyle style, int maxLines, int mode, int leftMargin, int rightMargin) {
		TextBlock textBlock = new TextBlock();
		textBlock.setText(text, style, maxLines, mode);
		ComponentSlot contentSlot = new ComponentSlot(textBlock);
		contentSlot.setMargin(leftMargin, rightMargin);
		textBlock.host = contentSlot;
		c.add(contentSlot);
	}

	/**
	 * Appends an empty space to container.
	 * @param c
	 * @param h
	 */
	public static void appendSpacer(Container c, int h) {
		Spacer2 spacer = new Spacer2(new ImageSource(null, 3));
		spacer.height = h;
		c.add(spacer);
	}
	
	/**
	 * Appends image to container, optionally centered horizontally.
	 * 
	 * @param c
	 * @param image
	 * @param centered
	 */
	public static void appendImage(Container c, Image image, boolean centered, int hAlign) {
		if (image != null) {
			// ImageSource takes all info about image and alignment
			ImageSource imageSource = new ImageSource(image, hAlign);
			ComponentSlot imageSlot = new ComponentSlot(imageSource);
			imageSlot.setSize(0, image.getHeight());  // only vertical size is explicit
			imageSlot.setMargin(0, 0);
			c.add(imageSlot, centered);
		}
	}
}
