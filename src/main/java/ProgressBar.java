import javax.microedition.lcdui.Graphics;

/**
 * A horizontal bar filled in proportion to value / total: download bytes or playing time.
 * Setting the value repaints the screen.
 */
public class ProgressBar extends BaseView {

    public long total;
    private long value;

    public void setProgress(long value) {
        this.value = value;
        refreshParent();
    }

    public void paint(Graphics g, int w, int h) {
        g.setColor(Resources.getInstance().getInt((short) 183));
        g.drawRect(0, 0, w - 1, h - 1);
        if (total > 0) {
            g.fillRect(2, 2, (int) ((w - 4) * Math.min(value, total) / total), h - 4);
        }
    }
}
