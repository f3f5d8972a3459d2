import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text style of the skin: a font and a colour. It wraps text to a width and draws lines.
 */
public final class TextStyle {

    public final Font font;
    public final int color;

    public TextStyle(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    /**
     * Breaks the text into lines no wider than width, at spaces where possible and always at
     * '\n'; at most maxLines lines are returned.
     */
    public Vector wrap(String text, int width, int maxLines) {
        Vector lines = new Vector();
        int length = text.length();
        int start = 0;
        while (lines.size() < maxLines) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            // The longest part of this paragraph that fits; a word longer than the width is cut.
            int fit = start;
            int w = 0;
            while (fit < end && (w += font.charWidth(text.charAt(fit))) <= width) {
                fit++;
            }
            int cut = end;
            if (fit < end) {
                int space = text.lastIndexOf(' ', fit);
                cut = (space > start) ? space : Math.max(fit, start + 1);
            }
            lines.addElement(text.substring(start, cut));
            if (cut >= length) {
                break;
            }
            start = cut;
            if (text.charAt(start) == '\n') {
                start++;
            } else {
                while (start < end && text.charAt(start) == ' ') {
                    start++;
                }
            }
        }
        return lines;
    }

    public void drawString(Graphics g, String line, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(line, x, y, anchor);
    }
}
