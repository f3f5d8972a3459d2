import javax.microedition.lcdui.Image;

/**
 * Something a list or carousel can show: title, subtitle, url and thumbnail.
 */
public interface ListItem {

    /** Returns a preview image of the object within the given width and height. */
    public Image createThumbnail(Resources resources, int key, int width, int height, boolean cache);

    public String getTitle();

    public String getSubtitle();

    public String getUrl();

}
