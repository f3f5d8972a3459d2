import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The content area of a screen: a Container that, when scrollable, moves its content with UP and
 * DOWN.
 */
public class Form2 extends Container {

    private boolean scrollable;
    private int scrollY = 0;
    /** Height of the last paint, the visible part of the content. */
    private int visibleHeight;

    public Form2(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /** Scrolls back to the top. */
    public void reset() {
        scrollY = 0;
    }

    public void paint(Graphics g, int w, int h) {
        visibleHeight = h;
        if (!scrollable) {
            super.paint(g, w, h);
            return;
        }
        int ty = g.getTranslateY();
        g.translate(0, -scrollY);
        super.paint(g, w, h);
        g.translate(0, ty - g.getTranslateY());
    }

    /** UP and DOWN scroll by a quarter of the visible height; other keys go to the views. */
    public void keyPressed(int keyCode, int gameAction) {
        if (scrollable && (gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
            int step = visibleHeight / 4;
            scrollY += (gameAction == Canvas.UP) ? -step : step;
            scrollY = Math.max(0, Math.min(scrollY, contentHeight - visibleHeight));
        } else {
            super.keyPressed(keyCode, gameAction);
        }
    }
}
