/**
 * The root page: the catalog from the stored root channel down, in list view. After a full clear
 * it is rebuilt on the root channel.
 */
public class MainView extends PageView {

    public MainView() {
        super(new ScreenState(App.rootEntity), new BaseScreen(), PageView.VIEW_LIST, 0);
    }

    /** Goes back up to the root channel, read again from the store. */
    public void rebuild() {
        jumpTo(0);
    }
}
