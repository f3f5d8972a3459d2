import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A view that draws one image, placed in its area by Graphics anchor bits (HCENTER or RIGHT,
 * VCENTER or BOTTOM; otherwise left and top). Without an image it draws nothing.
 */
public class ImageSource extends BaseView {

    private Image image;
    public int align;

    public ImageSource(Image image, int align) {
        this.image = image;
        this.align = align;
    }

    /** A centred image view, already in a slot (its currentScreen) as high as the image. */
    public static ImageSource create(Image image) {
        ImageSource source = new ImageSource(image, Graphics.HCENTER);
        new ComponentSlot(source).setSize(0, image.getHeight());
        return source;
    }

    public void paint(Graphics g, int w, int h) {
        if (image == null) {
            return;
        }
        int x = 0;
        int y = 0;
        if ((align & Graphics.HCENTER) != 0) {
            x = (w - image.getWidth()) / 2;
        } else if ((align & Graphics.RIGHT) != 0) {
            x = w - image.getWidth();
        }
        if ((align & Graphics.VCENTER) != 0) {
            y = (h - image.getHeight()) / 2;
        } else if ((align & Graphics.BOTTOM) != 0) {
            y = h - image.getHeight();
        }
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
