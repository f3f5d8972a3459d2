/*
 * Draws a horizontal strip of thumbnails for the children of a channel, one column per child, with
 * optional arrow images at both edges and the selected column highlighted. paint rereads its
 * layout values from the theme only when Resources.getInstance() returns a different object than
 * last time, then draws the visibleCount columns starting at firstVisible. setSelected and
 * keyPressed both move selected and keep that window in range.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A view showing a carousel of channels.
 */
public final class CarouselView extends BaseView {

    public Channel channel;
    /**
     * Index into the channel's child list; firstVisible is the leftmost drawn index and
     * visibleCount the column count, which stays 0 until the first paint.
     */
    public int selected = 0;
    private int firstVisible = 0;
    private int visibleCount = 0;

    private Image selectionImage = null;
    private int selectionColor;

    private Image rightArrow = null;
    private Image leftArrow = null;
    private int arrowWidth;
    private int arrowPadding;

    // Theme version that was used for setup, so that theming can be updated when it changes
    private Resources lastTheme = null;

    public CarouselView(Channel channel) {
        this.channel = channel;
    }

    public final void setSelected(int selected) {
        int count = channel.getChildList().size(false);
        boolean startAlways = (count <= visibleCount);
        this.selected = selected;
        if (this.selected < 0) this.selected = 0;
        else if (this.selected >= count) this.selected = count - 1;
        // Clamps selected, then keeps it second from the window edge where possible: with count 10
        // and visibleCount 4, selected 5 gives firstVisible 4 (columns 4 to 7) and selected 8
        // gives 6 (columns 6 to 9).
        firstVisible = startAlways ? 0 : (this.selected < 2 ? 0 : (this.selected >= count - 2 ? count - visibleCount : this.selected - 1));
    }

    public final void paint(Graphics g, int w, int h) {
        // Compared by reference, so setup reruns whenever a new Resources instance is in place,
        // including the first paint when lastTheme is null.
        if (lastTheme != Resources.getInstance()) {
            lastTheme = Resources.getInstance();

            int newVisibleCount = Resources.getInstance().getInt((short) 180);
            if (newVisibleCount != visibleCount || visibleCount == 0) {
                visibleCount = newVisibleCount;
                // A value of 0, also on the first paint, falls back to 4 columns; the selection
                // and window are then re-clamped.
                if (visibleCount == 0) visibleCount = 4; // Default value
                setSelected(selected);
            }

            // Arrows
            arrowPadding = Resources.getInstance().getInt((short) 231);
            leftArrow = Resources.getInstance().getImage((short) 222);
            rightArrow = Resources.getInstance().getImage((short) 223);

            arrowWidth = Resources.getInstance().getInt((short) 230);
            // A theme arrow width of 0 falls back to the left arrow's width plus padding, or the
            // right one's when there is no left image; with neither it stays 0.
            if (arrowWidth == 0) {
                if (leftArrow != null) arrowWidth = leftArrow.getWidth() + arrowPadding;
                else if (rightArrow != null) arrowWidth = rightArrow.getWidth() + arrowPadding;
            }

            selectionColor = Resources.getInstance().getInt((short) 183);
            selectionImage = Resources.getInstance().getScaledImage((short) 221, (w - 2 * arrowWidth) / visibleCount, h, false);
        }

        int count = channel.getChildList().size(false);
        int horizontalPadding = 16;
        int verticalPadding = 5;

        // Column width is what remains after one arrow area on each side: w 240, arrowWidth 20 and
        // visibleCount 4 give dw 50.
        int dw = (w - 2 * arrowWidth) / visibleCount;
        int dh = h;

        if (count > 1) {
            if (leftArrow != null) {
                g.drawImage(leftArrow, arrowPadding + arrowWidth/2 - leftArrow.getWidth()/2, h/2 - leftArrow.getHeight()/2, 0);
            }
            if (rightArrow != null) {
                // Subtracting getTranslateX() cancels the current horizontal translation, so the
                // right arrow area starts at absolute x = w - arrowWidth; vertical translation is
                // kept.
                g.translate(-g.getTranslateX() + w - arrowWidth, 0);
                g.drawImage(rightArrow, arrowWidth/2 - rightArrow.getWidth()/2 - arrowPadding, h/2 - rightArrow.getHeight()/2, 0);
            }
        }

        g.translate(-g.getTranslateX(), 0);
        // With RIGHT_TO_LEFT set, columns are laid out right to left, starting from the rightmost
        // one.
        g.translate(MoshUtil.RIGHT_TO_LEFT ? w - arrowWidth - dw : arrowWidth, 0);

        int end = Math.min(count, firstVisible + visibleCount);
        for (int i = firstVisible; i < end; i++) {
            ListItem item = channel.getChildList().get(i, false);
            if (item == null) break;

            if (selected == i) {
                if (selectionImage != null) {
                    g.drawImage(selectionImage, 0, 0, 0);
                } else {
                    g.setColor(selectionColor);
                    g.fillRect(0, 0, dw, dh);
                }
            }

            // Draw image
            Image image = item.createThumbnail(Resources.getInstance(), 0, dw - horizontalPadding, dh - verticalPadding - 5, true);
            if (image != null) {
                // The thumbnail box is dw-16 wide and dh-10 tall, from y 5 to dh-5; a 30x40 image
                // in a 50x60 column lands at x 10, y 10.
                g.drawImage(image, (dw - image.getWidth()) / 2, verticalPadding + (dh - verticalPadding - 5 - image.getHeight()) / 2, 0);
            }

            g.translate(MoshUtil.RIGHT_TO_LEFT ? -dw : dw, 0);
        }
    }

    /**
     * LEFT and RIGHT move the selection with wraparound; RIGHT_TO_LEFT swaps the direction.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            int count = channel.getChildList().size(false);
            boolean startAlways = (count <= visibleCount);
            int direction = (gameAction == Canvas.LEFT) ? -1 : 1;
            if (MoshUtil.RIGHT_TO_LEFT) direction = -direction;
            selected += direction;
            if (selected < 0) selected = count - 1;
            else if (selected >= count) selected = 0;
            // After wraparound the window jumps to either end for the first and last child;
            // otherwise it shifts by one only when the selection reaches the edge column in the
            // direction of travel, e.g. count 10, visibleCount 4, firstVisible 2: moving right
            // from 4 to 5 makes firstVisible 3.
            if (selected == 0 || startAlways) {
                firstVisible = 0;
            } else if (selected == count - 1) {
                firstVisible = count - visibleCount;
            } else if (direction < 0 && selected == firstVisible) {
                firstVisible--;
            } else if (direction > 0 && selected == firstVisible + visibleCount - 1) {
                firstVisible++;
            }
        }
    }

}
