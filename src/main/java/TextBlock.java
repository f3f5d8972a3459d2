/*
 * Draws word-wrapped text with a TextStyle, caching the wrapped lines until the width changes or
 * setText resets them. paint places the lines by the alignment bits, and onShow sets the host's
 * height to the wrapped text height.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBlock extends BaseView {
	public String text;
	public TextStyle font;
	public int maxLines=Integer.MAX_VALUE;
	public int alignment;
	public Vector lines;
	public int cachedWidth;
	public Spacer2 host;

	public final void setText(String text, TextStyle font, int maxLines, int alignment) {
		this.text=text;
		this.font=font;
		this.maxLines=maxLines;
		this.alignment=alignment;
		// Clearing the cache forces a rewrap at the next measure or paint.
		this.lines=null;
	}

	private int measureHeight(int width) {
		if (width == 0 || text == null || font == null)
			return 0;
		return font.getLineHeight() * getLines(width).size();
	}

	private Vector getLines(int width) {
		if (lines == null || width != cachedWidth) {
			lines=font.wrap(text, width, maxLines);
			cachedWidth=width;
		}
		return lines;
	}

	public final void paint(Graphics graphics, int width, int height) {
		if (width == 0 || text == null || font == null)
			return;
		Vector wrapped=getLines(width);
		int xPos=0, yPos=0;
		int lineHeight=font.getLineHeight();
		// Shadows the field: this counts lines that fit the height, not the wrap limit.
		int maxLines=height / lineHeight;
		int anchor=alignment;
		if ((alignment & 2) != 0) {
			// vertical centering is resolved here at each paint; the lines are drawn with flag 0x10
			anchor&=0xFFFFFFFD;
			anchor|=0x10;
			// Height 60, line height 12: 5 lines fit, so 3 wrapped lines start at (5-3)*12/2=12.
			yPos=0 + ((maxLines - wrapped.size()) * lineHeight) / 2;
		} else if ((alignment & 0x20) != 0) {
			yPos=height;
		} else if (maxLines > 1) {
			// Spare height only widens lines by one pixel: height 59, line height 12 gives 4
			// lines, 11 spare, gap 3, so lines step 13 apart.
			int freeSpace=height - maxLines * lineHeight;
			int gap=freeSpace / (maxLines - 1);
			if (gap > 0)
				lineHeight++;
		}
		// Bit 1 anchors lines at the horizontal centre and bit 8 at the right edge; otherwise x is
		// 0.
		if ((alignment & 1) != 0)
			xPos=width / 2;
		 else if ((alignment & 8) != 0)
			xPos=width;
		Enumeration enumeration=wrapped.elements();
		while (enumeration.hasMoreElements()) {
			String line=(String)enumeration.nextElement();
			font.drawString(graphics, line, xPos, yPos, anchor);
			yPos+=lineHeight;
		}
	}

	public final void keyPressed(int keyCode, int gameAction) {
	}

	public final void onShow() {
		if (host != null)
			host.height=measureHeight(host.width);
	}
}
