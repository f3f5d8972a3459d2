import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The items of a channel with one of them selected, in one of three layouts: 0 a grid of
 * thumbnails with titles, 1 a list of rows (thumbnail, title, subtitle), 2 the selected item alone
 * with a large thumbnail and its subtitle wrapped below. Keys move the selection: UP and DOWN,
 * in the grid also LEFT and RIGHT. The list is drawn over the page's background; with overlay
 * set it first covers its area with the background colour.
 */
public class EntityList extends BaseView {

    private static final int COLUMNS = 3;

    private Channel channel;
    private short viewType;
    public int selected = 0;
    public boolean overlay;
    /** First row (first item in the list, first grid row) that is drawn. */
    private int firstRow = 0;

    public EntityList(Channel channel, short viewType, boolean overlay) {
        this.channel = channel;
        this.viewType = viewType;
        this.overlay = overlay;
    }

    public void setViewType(short viewType) {
        this.viewType = viewType;
        firstRow = 0;
    }

    public void setEntry(Channel channel) {
        this.channel = channel;
        firstRow = 0;
    }

    private int count() {
        return channel == null ? 0 : channel.getChildList().size(false);
    }

    private ListItem item(int index) {
        return (ListItem) channel.getChildList().get(index, false);
    }

    /** Clamps to the items; an empty list leaves -1. */
    public void setSelected(int index) {
        int count = count();
        selected = index;
        if (selected < 0) selected = 0;
        else if (selected >= count) selected = count - 1;
    }

    public void keyPressed(int keyCode, int gameAction) {
        int step = (viewType == 0) ? COLUMNS : 1;
        if (gameAction == Canvas.UP) {
            setSelected(selected - step);
        } else if (gameAction == Canvas.DOWN) {
            setSelected(selected + step);
        } else if (viewType == 0 && gameAction == Canvas.LEFT) {
            setSelected(selected - 1);
        } else if (viewType == 0 && gameAction == Canvas.RIGHT) {
            setSelected(selected + 1);
        }
    }

    public void paint(Graphics g, int w, int h) {
        Resources res = Resources.getInstance();
        if (overlay) {
            Object background = res.getValue((short) 101);
            g.setColor(background instanceof Integer ? ((Integer) background).intValue() : 0xFFFFFF);
            g.fillRect(0, 0, w, h);
        }
        int count = count();
        if (count == 0 || selected < 0) {
            return;
        }
        TextStyle titleStyle = res.getStyle((short) 410);
        TextStyle textStyle = res.getStyle((short) 406);
        int highlight = res.getInt((short) 183);

        if (viewType == 2) {
            ListItem entry = item(selected);
            if (entry == null) {
                return;
            }
            int size = w / 2;
            Image image = entry.createThumbnail(res, 0, size, size, true);
            if (image != null) {
                g.drawImage(image, w / 2, 2, Graphics.TOP | Graphics.HCENTER);
            }
            int y = size + 4;
            drawLine(g, titleStyle, entry.getTitle(), w / 2, y, w, Graphics.TOP | Graphics.HCENTER);
            y += titleStyle.getLineHeight();
            String subtitle = entry.getSubtitle();
            int lines = (h - y) / textStyle.getLineHeight();
            if (subtitle != null && lines > 0) {
                Vector wrapped = textStyle.wrap(subtitle, w - 4, lines);
                for (int i = 0; i < wrapped.size(); i++) {
                    textStyle.drawString(g, (String) wrapped.elementAt(i), 2, y, Graphics.TOP | Graphics.LEFT);
                    y += textStyle.getLineHeight();
                }
            }
            return;
        }

        // Grid: three cells a row; list: one item a row. The rows scroll to keep the selection shown.
        int columns = (viewType == 0) ? COLUMNS : 1;
        int cellWidth = w / columns;
        int thumb = (viewType == 0) ? cellWidth - 8 : titleStyle.getLineHeight() + textStyle.getLineHeight();
        int rowHeight = (viewType == 0) ? thumb + textStyle.getLineHeight() + 6 : thumb + 4;
        int visibleRows = Math.max(1, h / rowHeight);
        int row = selected / columns;
        if (row < firstRow) {
            firstRow = row;
        } else if (row >= firstRow + visibleRows) {
            firstRow = row - visibleRows + 1;
        }

        for (int i = firstRow * columns; i < count && i < (firstRow + visibleRows) * columns; i++) {
            int x = (i % columns) * cellWidth;
            int y = (i / columns - firstRow) * rowHeight;
            if (i == selected) {
                g.setColor(highlight);
                g.fillRect(x, y, cellWidth, rowHeight);
            }
            // An item whose channel is not loaded yet leaves its place empty.
            ListItem entry = item(i);
            if (entry == null) {
                continue;
            }
            Image image = entry.createThumbnail(res, 0, thumb, thumb, true);
            if (viewType == 0) {
                if (image != null) {
                    g.drawImage(image, x + cellWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
                }
                drawLine(g, textStyle, entry.getTitle(), x + cellWidth / 2, y + thumb + 4, cellWidth - 2,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                if (image != null) {
                    g.drawImage(image, 2, y + 2, Graphics.TOP | Graphics.LEFT);
                }
                int textX = thumb + 6;
                drawLine(g, titleStyle, entry.getTitle(), textX, y + 2, w - textX, Graphics.TOP | Graphics.LEFT);
                drawLine(g, textStyle, entry.getSubtitle(), textX, y + 2 + titleStyle.getLineHeight(), w - textX,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws as much of the text as fits on one line of the given width. */
    private static void drawLine(Graphics g, TextStyle style, String text, int x, int y, int width, int anchor) {
        if (text == null || text.length() == 0) {
            return;
        }
        Vector lines = style.wrap(text, width, 1);
        style.drawString(g, (String) lines.elementAt(0), x, y, anchor);
    }
}
