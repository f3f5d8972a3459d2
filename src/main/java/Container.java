import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A view holding an ordered list of slots, laid out top to bottom: each slot starts below the
 * one before it, or at its own top if that is lower, and takes the width between its insets.
 * Changes and painting happen under the shared view lock.
 */
public class Container extends BaseView {

    private Vector slots = new Vector();
    /** Size of the last layout; a width of -1 asks for a new one. */
    private int laidWidth = -1;
    private int laidHeight;
    /** Bottom of the last slot after the last layout. */
    public int contentHeight;

    public void add(Spacer2 slot) {
        synchronized (getLock()) {
            slots.addElement(slot);
            slot.body.parent = this;
            update();
        }
    }

    /** Adds a slot; a centred image slot draws its image in the middle of the line. */
    public void add(ComponentSlot slot, boolean centered) {
        if (centered && slot.body instanceof ImageSource) {
            ((ImageSource) slot.body).align = Graphics.HCENTER;
        }
        add(slot);
    }

    /** Takes out the slot that shows the view, if it is here. */
    public void remove(BaseView view) {
        synchronized (getLock()) {
            if (slots.removeElement(view.currentScreen)) {
                view.clearParent();
                update();
            }
        }
    }

    public void clear() {
        synchronized (getLock()) {
            slots.removeAllElements();
            update();
        }
    }

    /** Lays the slots out anew at the next paint. */
    public void update() {
        laidWidth = -1;
    }

    private void layout(int w, int h) {
        int y = 0;
        for (int i = 0; i < slots.size(); i++) {
            Spacer2 slot = (Spacer2) slots.elementAt(i);
            slot.width = w - slot.left - slot.right;
            slot.prepare();
            if (slot.top > y) {
                y = slot.top;
            }
            slot.y = y;
            if (slot.fill) {
                slot.height = h - y;
            }
            y += slot.height;
        }
        contentHeight = y;
        laidWidth = w;
        laidHeight = h;
    }

    public void paint(Graphics g, int w, int h) {
        synchronized (getLock()) {
            if (w != laidWidth || h != laidHeight) {
                layout(w, h);
            }
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            for (int i = 0; i < slots.size(); i++) {
                Spacer2 slot = (Spacer2) slots.elementAt(i);
                if (slot.width <= 0 || slot.height <= 0) {
                    continue;
                }
                g.translate(slot.left, slot.y);
                g.clipRect(0, 0, slot.width, slot.height);
                slot.body.paint(g, slot.width, slot.height);
                // A view may move the origin itself (CarouselView does), so it is set back absolutely.
                g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
                g.setClip(cx, cy, cw, ch);
            }
        }
    }

    /** Hands a key (code and game action) to every view in the container. */
    public void keyPressed(int keyCode, int gameAction) {
        Spacer2[] list;
        synchronized (getLock()) {
            list = new Spacer2[slots.size()];
            slots.copyInto(list);
        }
        for (int i = 0; i < list.length; i++) {
            list[i].body.keyPressed(keyCode, gameAction);
        }
    }
}
