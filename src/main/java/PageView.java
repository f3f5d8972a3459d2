/*
 * Presents a channel page in one of three layouts and moves through the channel tree through a
 * ScreenState. List mode stacks a carousel of the current page's children and a header with the
 * selected child's title. Below them it shows either a list of that child's children, or a product
 * detail form when the child is not valid. Carousel and detail modes show one full-screen
 * EntityList whose type code is 0 or 2. Navigation methods store a pendingAction code and ask the
 * state to load. onLoaded then uses that code to choose the carousel and list indices and rebuild.
 * When the depth reaches maxItems, it switches between list and carousel mode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PageView extends PageController {
    public static final short VIEW_LIST = 0;
    public static final short VIEW_CAROUSEL = 1;
    public static final short VIEW_DETAIL = 2;

    /**
     * Carousel over the current page's children. Its selected index chooses the entry shown in the
     * header and the lower pane.
     */
    private CarouselView itemList;
    private ComponentSlot itemListView;
    private TextBlock header;
    private ComponentSlot headerView;
    /**
     * Lower pane in list mode, listing the children of the carousel's selected entry.
     */
    private EntityList selectedList;
    private ComponentSlot selectedView;
    /**
     * Lower pane in list mode when the carousel's selected entry is not valid. It holds the
     * product detail painting.
     */
    private Form2 gridList;
    private ComponentSlot gridView;
    /**
     * The single list used in carousel and detail modes.
     */
    private EntityList pageList;
    private ComponentSlot pageView;

    private short viewType;
    /**
     * Depth at which onLoaded switches mode. A value of -1 turns switching off.
     */
    public int maxItems;
    /**
     * Depth recorded by jumpTo. onLoaded uses it to restore list mode after jumping above maxItems
     * from deeper than it.
     */
    private int depthBeforeJump = 0;
    /**
     * Set while onLoaded switches mode and starts another load. paint does nothing until it is
     * cleared.
     */
    private boolean transitioning = false;

    /**
     * Set by openEntry when index 0 was asked for, so onLoaded resets the list index.
     */
    private boolean showFirst;
    // 0: idle, 16/17: opening an entry, 32: going back, 33: jumping to a depth
    private int pendingAction = 0;

    public PageView(ScreenState screenState, BaseScreen baseScreen, short viewType, int maxItems) {
        super(screenState, baseScreen);

        // Any value below 1 becomes -1, meaning no switch depth.
        if (maxItems < 1) {
            maxItems = -1;
        }

        if (viewType != VIEW_LIST && viewType != VIEW_CAROUSEL && viewType != VIEW_DETAIL) {
            throw new IllegalArgumentException("Invalid view type");
        }
        // Only list mode may have a positive switch depth. For example, VIEW_CAROUSEL with
        // maxItems 3 throws.
        if (viewType != VIEW_LIST && maxItems > 0) {
            throw new IllegalArgumentException("List/grid view cannot be changeable");
        }

        this.viewType = viewType;
        this.maxItems = maxItems;

        itemList = new CarouselView(super.state.current);
        itemListView = new ComponentSlot(itemList);

        header = new TextBlock();
        headerView = new ComponentSlot(header);

        selectedList = new EntityList(null, (short) 1, false);
        selectedView = new ComponentSlot(selectedList);

        gridList = new Form2(true);
        gridView = new ComponentSlot(gridList);

        // Lays out the list-mode slots. The page slot is created next with zero bounds.
        layoutViews();

        pageList = new EntityList(super.state.current, (short) 0, false);
        pageView = new ComponentSlot(pageList);
        pageView.setBounds(0, 0, 0, 0);

        rebuild(0, 0);
        refreshDisplay();
    }

    /**
     * Rebuilds the child components for the current mode under the shared view lock, so painting
     * cannot see a half-built tree. List mode selects carouselIndex in the carousel and hands
     * listIndex to applyIndex. The other modes point pageList at the current page and select
     * listIndex.
     */
    private void rebuild(int carouselIndex, int listIndex) {
        synchronized (BaseView.getLock()) {
            super.remove(itemList);
            super.remove(header);
            super.remove(pageList);

            // The page list type codes are 1 for list, 0 for carousel and 2 for detail.
            if (viewType == VIEW_LIST) {
                pageList.setViewType((short) 1);
            } else if (viewType == VIEW_CAROUSEL) {
                pageList.setViewType((short) 0);
            } else if (viewType == VIEW_DETAIL) {
                pageList.setViewType((short) 2);
            }

            if (viewType == VIEW_LIST) {
                itemList.channel = super.state.current;
                itemList.setSelected(carouselIndex);

                super.add(itemListView);
                super.add(headerView);

                applyIndex(listIndex);
            } else {
                super.remove(selectedList);
                super.remove(gridView.body);
                pageList.setEntry(super.state.current);
                pageList.setSelected(listIndex);
                super.add(pageView);
            }
        }
    }

    /**
     * Chooses the lower pane for the carousel's selected entry. A valid entry gets its children
     * listed with listIndex selected. Otherwise the detail form is cleared and the entry, which
     * may be null, is painted into it.
     */
    private void applyIndex(int listIndex) {
        synchronized (BaseView.getLock()) {
            super.remove(selectedList);
            super.remove(gridView.body);

            Channel item = getCurrentEntry();
            if (ScreenState.isValid(item)) {
                selectedList.setEntry(item);
                selectedList.setSelected(listIndex);
                super.add(selectedView);
            } else {
                gridList.reset();
                gridList.clear();
                ProductDetailScreen.paintProduct(gridList, item, null, isEditable());
                super.add(gridView);
            }
        }
    }

    private Channel getCurrentEntry() {
        Channel channel = getCurrentPage();
        // The child of the current page at the carousel index, or null when the page is not valid.
        return ScreenState.isValid(channel) ? (Channel) channel.getChildList().get(itemList.selected, false) : null;
    }

    private Channel getSelectedEntry() {
        Channel item = getCurrentEntry();
        // One level below getCurrentEntry: the child at the lower list's selected index.
        return ScreenState.isValid(item) ? (Channel) item.getChildList().get(selectedList.selected, false) : null;
    }

    private Channel getPageEntry() {
        Channel page = getActiveEntry();
        // The child of the active entry at the page list's selected index.
        return ScreenState.isValid(page) ? (Channel) page.getChildList().get(pageList.selected, false) : null;
    }

    public final void refreshDisplay() {
        resetLayout();

        String title;
        // At the root the title is the app name. Elsewhere it is the carousel's channel in list
        // mode and the active entry in the other modes.
        if (getCurrentPage().entity.equals(App.rootEntity)) {
            title = MoshUtil.getAppName((short) 18);
        } else {
            Channel source = (viewType == VIEW_LIST) ? itemList.channel : getActiveEntry();
            title = source.title;
        }
        super.screen.setTitle(title);

        if (viewType == VIEW_LIST) {
            String headerText = null;
            // With no current entry the header text stays null.
            if (getCurrentEntry() != null) {
                headerText = getCurrentEntry().title;
            }
            header.setText(headerText, Resources.getInstance().getStyle((short) 410), 1, MoshUtil.defaultAlign | 0x10);
        }

        super.updateView();
        super.refreshParent();
    }

    /**
     * Carries the selected position into the new mode. Leaving list mode turns the carousel index
     * into the page list index. Moving from carousel or detail to list turns the page list index
     * into the carousel index, and carousel and detail keep it as the page list index. For
     * example, carousel mode with entry 3 selected, switched to list, rebuilds with the carousel
     * at 3 and the lower list at 0.
     */
    public final void setViewType(short type) {
        if (type != VIEW_LIST && type != VIEW_CAROUSEL && type != VIEW_DETAIL) {
            throw new IllegalArgumentException("invalid view type");
        }
        if (type == viewType) {
            return;
        }

        int carouselIndex = 0;
        int listIndex = 0;

        if (viewType == VIEW_LIST) {
            listIndex = itemList.selected;
        } else if (viewType == VIEW_CAROUSEL) {
            if (type == VIEW_LIST) {
                carouselIndex = pageList.selected;
            } else if (type == VIEW_DETAIL) {
                listIndex = pageList.selected;
            }
        } else if (viewType == VIEW_DETAIL) {
            if (type == VIEW_LIST) {
                carouselIndex = pageList.selected;
            } else if (type == VIEW_CAROUSEL) {
                listIndex = pageList.selected;
            }
        }

        viewType = type;
        rebuild(carouselIndex, listIndex);
    }

    /**
     * The carousel height comes from resource 184. The header starts 4 pixels below it and is 36
     * high, so the lower panes start at carousel height plus 40. For example, a height of 60 puts
     * them at y 100.
     */
    private void layoutViews() {
        int carouselHeight = Resources.getInstance().getInt((short) 184);

        itemListView.setMargin(0, 0);
        itemListView.setSize(0, carouselHeight);
        headerView.setMargin(3, 3);
        headerView.setSize(carouselHeight + 4, 9 * 4);
        selectedView.setBounds(0, carouselHeight + 4 + 9 * 4, 0, 0);
        gridView.setBounds(0, carouselHeight + 4 + 9 * 4, 0, 0);
    }

    public final void openFirst() {
        // Code 16 makes onLoaded treat the load as an opened entry.
        pendingAction = 16;
        state.open(getTargetEntry().entity);
    }

    /**
     * Draws background image 182 for list mode with a canvas background and image 200 otherwise.
     * The color from resource 101 is filled first only when the image is missing or smaller than
     * the screen. For example, a 240x300 image on a 240x320 screen gets the fill.
     */
    public final void paint(Graphics g, int screenW, int screenH) {
        if (transitioning) return;

        Resources res = Resources.getInstance();
        Image image = null;

        if (viewType == VIEW_LIST && MoshUtil.hasCanvasBackground()) {
            image = Resources.getInstance().getImage((short) 182);
        } else {
            image = res.getImage((short) 200);
        }

        Object bgColor = res.getValue((short) 101);
        if (bgColor instanceof Integer) {
            if (image == null || image.getHeight() < screenH || image.getWidth() < screenW) {
                g.setColor(((Integer) bgColor).intValue());
                g.fillRect(0, 0, screenW, screenH);
            }
        }

        if (image != null) {
            g.drawImage(image, 0, 0, 0);
        }

        super.paint(g, screenW, screenH);
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        super.onKeyPressed(keyCode, gameAction);

        // After super has handled the key, left or right in list mode rebuilds the lower pane at
        // index 0 for whatever entry the carousel now selects.
        if (viewType == VIEW_LIST && (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)) {
            resetLayout();
            applyIndex(0);
        }

        refreshDisplay();
    }

    public final void setOverlay(boolean enable) {
        pageList.overlay = enable;
    }

    public final boolean canGoBack() {
        // Outside list mode this is always true. In list mode it needs a selected entry in the
        // lower list.
        return viewType != VIEW_LIST || getSelectedEntry() != null;
    }

    /**
     * In list mode, a lower-list entry that differs from the carousel entry is opened by replacing
     * the carousel entry with it, with code 16. Otherwise the carousel entry itself opens at index
     * 0, with code 17. In the other modes, a type 0 entry shows its details over the page and
     * clears the code, since no load follows; any other type opens as a new page.
     */
    public final void openTarget() {
        pendingAction = 16;

        if (viewType == VIEW_LIST) {
            if (getTargetEntry() != getCurrentEntry()) {
                super.state.replace(getTargetEntry().entity, getCurrentEntry().entity);
                return;
            }
            pendingAction = 17;
            super.state.openAt(getCurrentEntry().entity, 0, false, false);
        } else if (getTargetEntry().entity.type == 0) {
            // An item has no page of its own: its details are shown over the page.
            pendingAction = 0;
            ScreenManager.getInstance().show(new ProductDetailScreen(getTargetEntry()));
        } else {
            super.state.openAt(getTargetEntry().entity, 0, true, false);
        }
    }

    public final void openEntry(int selected) {
        pendingAction = 0;
        // Index 0 makes onLoaded reset the list selection.
        showFirst = (selected == 0);
        super.state.openAt(getActiveEntry().entity, selected, false, true);
    }

    public final void goBack() {
        pendingAction = 32;
        super.state.back();
    }

    /**
     * The depth is saved before the jump so that onLoaded can compare it with maxItems.
     */
    public final void jumpTo(int depth) {
        pendingAction = 33;
        depthBeforeJump = super.state.getDepth();
        super.state.jump(depth);
    }

    public final void moveTo(int index) {
        if (viewType == VIEW_LIST) {
            // In list mode the index moves the carousel, and the lower list starts at 0.
            rebuild(index, 0);
        } else {
            pageList.setSelected(index);
        }
        refreshDisplay();
    }

    public final boolean isLoading() {
        // Codes 16 and 17 are the open actions, whose load is still awaited.
        return pendingAction == 16 || pendingAction == 17;
    }

    public final Channel getCurrentPage() {
        return super.state.current;
    }

    /**
     * Reloads the state and rebuilds, keeping the current indices.
     */
    public final void refreshAfterUpdate() {
        super.state.refresh();

        int carouselIndex = 0;
        int listIndex = 0;

        if (viewType == VIEW_LIST) {
            carouselIndex = itemList.selected;
            listIndex = selectedList.selected;
        } else {
            listIndex = pageList.selected;
        }

        rebuild(carouselIndex, listIndex);
        refreshDisplay();
    }

    /**
     * Picks the indices for the rebuild from the action that started the load. In list mode, a
     * jump (33) and a back (32) put the carousel on the changed entity's index. Back also moves
     * the old carousel index into the lower list. An open (16) moves the lower-list index into the
     * carousel, and open in place (17) resets the lower list. The other modes set the page index
     * from the changed entity on jump or back, and to 0 on open.
     */
    public final void onLoaded(Entity changedEntity) {
        int carouselIndex = 0;
        int listIndex = 0;

        if (viewType == VIEW_LIST) {
            carouselIndex = itemList.selected;
            listIndex = selectedList.selected;

            switch (pendingAction) {
                case 33:
                    prepareLoad();
                    carouselIndex = ScreenState.indexOf(getCurrentPage(), changedEntity);
                    listIndex = 0;
                    break;
                case 32:
                    listIndex = itemList.selected;
                    carouselIndex = ScreenState.indexOf(getCurrentPage(), changedEntity);
                    break;
                case 0:
                    if (showFirst) {
                        listIndex = 0;
                    }
                    break;
                case 16:
                    carouselIndex = selectedList.selected;
                    listIndex = 0;
                    break;
                case 17:
                    listIndex = 0;
                    break;
            }
        } else {
            listIndex = pageList.selected;

            switch (pendingAction) {
                case 33:
                    prepareLoad();
                    listIndex = ScreenState.indexOf(getActiveEntry(), changedEntity);
                    break;
                case 32:
                    listIndex = ScreenState.indexOf(getActiveEntry(), changedEntity);
                    break;
                case 0:
                    if (showFirst) {
                        listIndex = 0;
                    }
                    break;
                case 16:
                    listIndex = 0;
                    break;
            }
        }

        rebuild(carouselIndex, listIndex);

        // Reaching maxItems switches mode and starts another load: carousel mode opens the first
        // target and list mode goes back. pendingAction stays set, so the next onLoaded finishes
        // the move.
        if (super.state.getDepth() == maxItems && maxItems > 0) {
            transitioning = true;
            short newType = (viewType == VIEW_LIST) ? VIEW_CAROUSEL : VIEW_LIST;
            setViewType(newType);

            if (viewType == VIEW_CAROUSEL) {
                openFirst();
            } else {
                goBack();
            }
        } else {
            // Jumping back above the limit from deeper than it restores list view once;
            // depthBeforeJump is cleared so this does not repeat.
            if (super.state.getDepth() < maxItems && depthBeforeJump > maxItems) {
                setViewType(VIEW_LIST);
                depthBeforeJump = 0;
            }

            transitioning = false;
            refreshDisplay();
            pendingAction = 0;
        }
    }

    public final void register() {
        App.getInstance().addListener(this);
    }

    /**
     * In list mode this is the lower-list entry, or the carousel entry when nothing is selected
     * below. The other modes use the page list entry.
     */
    public final Channel getTargetEntry() {
        Channel current = null;

        if (viewType == VIEW_LIST) {
            current = getSelectedEntry();
            if (current == null) {
                current = getCurrentEntry();
            }
        } else {
            current = getPageEntry();
        }

        return current;
    }

    /**
     * In list mode this is the carousel entry when valid, else the current page. The other modes
     * use the state's current channel.
     */
    public final Channel getActiveEntry() {
        return viewType == VIEW_LIST ?
                (ScreenState.isValid(getCurrentEntry()) ? getCurrentEntry() : getCurrentPage()) :
                super.state.current;
    }

    /**
     * Non-null only in list mode on the root page when the carousel entry has type 4.
     */
    public final Channel getFolderEntry() {
        Channel entry;
        if (viewType != VIEW_LIST || !getCurrentPage().entity.equals(App.rootEntity)) {
            entry = null;
        } else {
            entry = getCurrentEntry();
            if (entry == null || entry.entity.type != 4) {
                return null;
            }
        }
        return entry;
    }

    public final void resetLayout() {
        // Own slot offsets are set before the base layout is reset.
        layoutViews();
        super.resetLayout();
    }
}
