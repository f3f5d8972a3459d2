import javax.microedition.lcdui.Graphics;

/**
 * Shows the volume level (0 to 100) as ten bars of rising height; the bars up to the level are
 * filled. Setting the level repaints the screen.
 */
public class VolumeBar extends BaseView {

    private int level;

    public void setLevel(int level) {
        this.level = level;
        refreshParent();
    }

    public void paint(Graphics g, int w, int h) {
        g.setColor(Resources.getInstance().getInt((short) 183));
        int barWidth = w / 10;
        for (int i = 0; i < 10; i++) {
            int barHeight = h * (i + 1) / 10;
            int x = i * barWidth;
            if (i < (level + 5) / 10) {
                g.fillRect(x + 1, h - barHeight, barWidth - 2, barHeight);
            } else {
                g.drawRect(x + 1, h - barHeight, barWidth - 3, barHeight - 1);
            }
        }
    }
}
