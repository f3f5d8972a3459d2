/**
 * Shows the page for an entity. With no cached Channel, an EntityLoader fetches it and onResult
 * continues. A type 0 entity gets a detail screen. Any other type gets a loaded copy of its
 * channel shown in a new carousel PageView that is pushed onto the app.
 */
public final class ScreenLauncher implements ResultListener {
    private Entity store;

    public ScreenLauncher(Entity store) {
        this.store = store;

        if (Channel.find(store) == null) {
            EntityLoader loader = new EntityLoader(this.store, this, (short) 0);
            loader.start();
        } else {
            showList();
        }
    }

    private void showList() {
        Channel existing = Channel.find(store);
        // An item has no page of its own: its details are shown.
        if (existing.entity.type == 0) {
            ScreenManager.getInstance().show(new ProductDetailScreen(existing));
            return;
        }
        Channel channel = new Channel(App.context);
        channel.copyFrom(existing);
        channel.load();

        ScreenState screenState = new ScreenState(App.context);
        BaseScreen baseScreen = new BaseScreen();

        // A maxItems of 0 becomes -1 in PageView, so this view never switches mode.
        PageView view = new PageView(screenState, baseScreen, PageView.VIEW_CAROUSEL, 0);
        App.getInstance().push(view);
        view.moveTo(0);
        view.show();
    }

    /**
     * showList runs whether or not failed is set.
     */
    public final void onResult(TaskNode task, boolean failed) {
        showList();
    }

    public final void onFailure(ActionException2 error, TaskNode task) {
    }
}
