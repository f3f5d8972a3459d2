/*
 * Builds a search form with a keyword field and, when searching from the root, a multiple-choice
 * list of sources headed by an "all" entry, then runs the search and shows its results. getForm
 * builds the form once and starts a polling thread (run) that keeps the "all" entry in step with
 * the other entries. The search command goes through buildSearch to search, which expands
 * libraries into their feeds and starts a SearchTask with this object as listener. onResult then
 * rolls up counts over the App.SEARCH channel, sorts and prunes it, and shows either the channel
 * or its single child, while onFailure reports errors. Each constructor call replaces the static
 * instance.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class EntitySearchForm implements CommandListener, ResultListener, Runnable
{
    /**
     * Cleared by the back command or by an interrupted sleep, which ends the run loop.
     */
    private volatile boolean runThread = true;
    private Form form;
    private TextField searchField;
    /**
     * Null when the form has no source list. Entry 0 is the "all" entry, so entry i maps to
     * element i - 1 of choiceEntities.
     */
    private ChoiceGroup entityChoices;
    /**
     * Entities shown in entityChoices, in the same order, without the "all" entry.
     */
    private Vector choiceEntities;
    private Channel rootChannel;
    /**
     * When non-null, only the matching source starts selected and the "all" entry starts cleared.
     */
    private Channel selectedChannel = null;
    private String searchText;
    /**
     * Set by showEntity; openEntry reads its state.
     */
    public PageController resultScreen;
    /**
     * Holds the most recently constructed form; getInstance returns null before any has been
     * built.
     */
    private static EntitySearchForm instance = null;
    /**
     * Keeps the last search filter so that openEntry can run it again.
     */
    private Location filter = null;
    /**
     * True when the filtered target list has exactly one entity; onResult then shows that entity's
     * results directly.
     */
    private boolean singleTarget = false;

    /**
     * When the controller has no history and shows the root entity, the search starts from its
     * current channel and preselects the controller's target entry instead of using the passed
     * root.
     */
    public EntitySearchForm(Channel rootChannel)
    {
        this.rootChannel = rootChannel;

        PageController screenController;
        ScreenState state =
            (screenController = App.getInstance().getController()).state;

        if ((state.history.isEmpty()) &&
            (state.current.entity.equals(App.rootEntity)))
        {
            this.rootChannel = state.current;
            
            this.selectedChannel = screenController.getTargetEntry();
        }

        EntitySearchForm.instance = this;
    }

    public static EntitySearchForm getInstance()
    {
        return instance;
    }

    /**
     * Builds the form on the first call only. Later calls return the cached form without starting
     * another polling thread.
     */
    public final Form getForm()
    {        
        if (this.form != null)
            {
                return this.form;
            }

        this.form = new Form
            (Strings.get(291));
                
        this.form.addCommand(CommandBar.back);
        this.form.addCommand(CommandBar.search);
        
        this.form.setCommandListener(this);
        // Keyword field, at most 25 characters of any kind.
        this.searchField = new TextField(Strings.get(295), null, 25, TextField.ANY);
        this.form.append(this.searchField);
        // The source list is offered only when searching from the root entity; otherwise the
        // search covers rootChannel's entity alone.
        if (this.rootChannel.entity.equals(App.rootEntity))
            {           
                Channel browsed;
                
                Entity topLevel;
                // A browsed entry other than the root or the bookmarks narrows the candidates to
                // that entry's entities.
                if ((!(topLevel = (browsed = App.getInstance().getController().getActiveEntry()).entity)
                      .equals(App.rootEntity)) &&
                    (!topLevel.equals(KnownEntities.BOOKMARKS)))
                    {
                        this.rootChannel = browsed;
                    }

                this.entityChoices = new ChoiceGroup
                    (Strings.get(306), Choice.MULTIPLE);

                // Thumbnails are sized to what the display prefers for choice group elements.
                Display display = ScreenManager.getInstance().display;
              
                int imageWidth =
                    display.getBestImageWidth(Display.CHOICE_GROUP_ELEMENT);
                
                int imageHeight =
                    display.getBestImageHeight
                    (Display.CHOICE_GROUP_ELEMENT);
                
                Vector entities =
                    
                    this.rootChannel.getEntities(false);

                // Bookmarked entries join the candidates when the bookmarks channel exists and has
                // children.
                Channel channel = Channel.find(KnownEntities.BOOKMARKS);
                
                if ((channel != null) && (channel.getChildren() != null))
                    {
                        Enumeration entityEnum =
                            channel.getChildren().elements();
                        
                        while (entityEnum.hasMoreElements())
                            {
                                entities.addElement(entityEnum.nextElement());
                            }
                    }
                
                this.choiceEntities = new Vector(entities.size());

                // The "all" entry starts selected only when no channel is preselected.
                this.entityChoices.append(Strings.get(313), null);
                this.entityChoices.setSelectedIndex
                    (0, (this.selectedChannel == null));
                
                for (int i = 0; i < entities.size(); i++)
                    {
                        Entity entity;
                        Channel channelEntity =
                            Channel.find
                            (entity = (Entity) entities.elementAt(i));

                        // Skips entities with no channel or no URL.
                        if (((channelEntity != null) &&
                            (entity.url != null) &&
                            (entity.url.length() != 0)))
                            {
                                // Only entities of type 1 or 4 become choices.
                                if (!((entity.type == 1) ||
                                      (entity.type == 4)))
                                    {
                                        continue;
                                    }                                
                                
                                if (entity.type == 1)
                                    { 
                                        ServerSession server =
                                            Namespace.getServer
                                            (channelEntity.entity.namespace,
                                             entity.url);

                                        // A type 1 entity is listed only when its server lookup
                                        // returns null or the server reports isDisabled for 1;
                                        // otherwise it is skipped.
                                        if ((server != null) &&
                                            (!server.isDisabled((short) 1)))
                                            {
                                                continue;
                                            }
                                    }
                                
                                this.entityChoices.append
                                    (channelEntity.title,
                                     channelEntity.createThumbnail
                                     (null, 0,
                                      imageWidth, imageHeight, false));
                                
                                // With no preselection every choice starts selected; otherwise
                                // only the choice whose entity equals the selected channel's
                                // entity does.
                                boolean selected =
                                this.selectedChannel == null
                                    ||     
                                    this.selectedChannel.entity.equals
                                    (channelEntity.entity);

                                this.entityChoices.setSelectedIndex
                                    (this.entityChoices.size() - 1,
                                     selected);
                                                               
                                // Appended together with its choice, so choice i keeps matching
                                // element i - 1.
                                this.choiceEntities.addElement
                                    (channelEntity.entity);
                            }                        
                    }

                // A group holding only the "all" entry means nothing was listed. The group is
                // dropped, and buildSearch then falls back to rootChannel.
                if (this.entityChoices.size() > 1)
                    {
                        this.form.append(this.entityChoices);
                    }
                else
                    {
                        this.entityChoices = null;
                    }
            }

        // Started once per form; it runs until the back command or an interruption clears
        // runThread.
        new Thread(this).start();
        
        return this.form;
    }
    
    /**
     * Reads the form, checks it and hands the selection to search. The text is checked before the
     * sources, so a blank query reports string 308 even when no source is selected.
     */
    private void buildSearch()
    {
        this.searchText = this.searchField.getString();
        // Escaped before splitting, so each keyword is already XML-escaped when it is placed in
        // the filter.
        this.searchText = MoshUtil.escapeXml(this.searchText);
        
        Vector entities = new Vector();
        
        if (this.entityChoices == null)
            {
                entities.addElement((this.rootChannel).entity);
            }
        else
            {
                // Starts at 1 to skip the "all" entry.
                for (int i = 1; i < this.entityChoices.size(); i++)
                    {
                        if (this.entityChoices.isSelected(i))
                            {
                                entities.addElement
                                    ((Entity) this.choiceEntities
                                     .elementAt(i - 1));
                            }
                    }
            }
        
        if (this.searchText.trim().length() == 0)
            {
                Dialog.showMessage(Strings.get(308));
                
                return;
            }
        
        if (entities.isEmpty())
            {
                Dialog.showMessage(Strings.get(307));
                
                return;
            }

        // The filter tree is entityFilter holding keywords, with one keyword child per word; for
        // "red car" that gives two keyword children, red and car.
        Location searchLocation =
            new Location("entityFilter");
        
        Location keywordsLocation =
            new Location("keywords");

        Vector keywords = splitWords(this.searchText);
        
        Enumeration keywordsEnum = keywords.elements();
        
        while (keywordsEnum.hasMoreElements())
            {
                String keyword =
                    (String) keywordsEnum.nextElement();
                
                keywordsLocation.addChild
                    (new Location("keyword", keyword));
            }

        searchLocation.addChild(keywordsLocation);
        this.search(entities, searchLocation);
    }

    /**
     * Returns the App.SEARCH channel, either emptied if it exists or newly created with title
     * string 310, and saved in both cases.
     */
    public static Channel getOrCreateRoot()
    {
        Channel searchEntity;
        if ((searchEntity = Channel.find(App.SEARCH)) == null)
            {
                (searchEntity =
                 new Channel(App.SEARCH))
                    .title =
                    Strings.get(310);
            }
        else
            {
                searchEntity.clear();
            }

        searchEntity.save();
        return searchEntity;
    }

    /**
     * Expands and deduplicates the targets, records whether exactly one remains and keeps the
     * filter. It empties any previous results channel, then starts a SearchTask that reports back
     * through onResult or onFailure.
     */
    public final void search(Vector entities, Location filter)
    {
        entities = EntitySearchForm.filterResults(entities);
        
        if (entities.isEmpty())
            {
                Dialog.showMessage(Strings.get(307));
                
                return;
            }

        // Decided after expansion, so a single library with a single usable feed also counts as
        // one target.
        this.singleTarget = (entities.size() == 1);
        
        this.filter = filter;
        
        Channel searchResultsNode;
        if ((searchResultsNode = Channel.find(App.SEARCH)) != null)
            {
                searchResultsNode.clear();
                searchResultsNode.save();
            }
        
        new SearchTask
            (entities, filter,
             this).start();
    }

    /**
     * Replaces each type 4 entity with the feeds of its channel and keeps other entities
     * unchanged, dropping duplicates by equals. A type 4 entity without a channel adds nothing.
     * For example, [library with feeds F1 and F2, F1] becomes [F1, F2].
     */
    private static Vector filterResults(Vector entities)
    {

        Vector entityList = new Vector();
        
        Enumeration entityEnum = entities.elements();
        
        while (entityEnum.hasMoreElements())
            {
                Entity entity =
                    (Entity) entityEnum.nextElement();
                
                if (entity.type == 4)
                    {
                        Channel libraryNode;
                        
                        if ((libraryNode =
                             Channel.find(entity)) != null)
                            {
                                ChildList feeds = libraryNode.getChildList();
                                
                                int childCount = feeds.size(true);
                                
                                for (int j = 0; j < childCount; j++)
                                    {                                        
                                        Entity libraryFeed =
                                            ((Channel) feeds.get(j, true)).entity;

                                        try
                                            {
                                                ServerSession session =
                                                    Namespace.getServer
                                                    (libraryFeed.namespace,
                                                     libraryFeed.url);
                                                
                                                // A feed whose server resolves and does not report
                                                // isDisabled for 1 is left out, matching the rule in
                                                // getForm.
                                                if (!session.isDisabled
                                                    ((short) 1))
                                                    {
                                                        continue;
                                                    }
                                            }
                                        catch (IllegalArgumentException e)
                                            {
                                                // the feed is kept when its server cannot be resolved
                                            }

                                        
                                        if (!entityList.contains
                                             (libraryFeed))
                                            {
                                                entityList.addElement(libraryFeed);
                                            }
                                    }
                            }
                    }
                else
                    {
                        if (!entityList.contains(entity))
                            {
                                entityList.addElement(entity);
                            }
                    }
            }
        
        return entityList;
    }

    /**
     * Requires a prior showEntity, since resultScreen is read here. singleTarget is cleared so a
     * later onResult takes the list branch.
     */
    public final void openEntry(Entity entity, int idx)
    {
        this.singleTarget = false;                
        
        new SearchTask
            (entity, this.filter,
             this.resultScreen.state,  idx).start();
    }
    
    /**
     * Splits on single spaces and trims each piece before the last; the last piece is added
     * untrimmed if it is non-empty. "red car" gives [red, car], and text with no space gives one
     * element.
     */
    private static Vector splitWords(String searchString)
    {
        Vector phrases =  new Vector();
        String remaining = searchString;
        
        while (remaining.indexOf(' ') != -1)
            {
                
                int divider =
                    remaining.indexOf(' ');
                
                phrases.addElement
                    (remaining.substring(0, divider).trim());
      
                remaining =
                    remaining.substring(divider+1);
            }
        
        if (remaining.length() > 0)
            {
                phrases.addElement(remaining);
            }
         
        return phrases;
    }

    /**
     * Saves the channel first, then opens it in a new carousel page view titled with string 310.
     * The view becomes resultScreen and is shown; openEntry relies on resultScreen being set here.
     */
    private synchronized void showEntity(Channel channel)
    {
        channel.save();

        ScreenState state =
            new ScreenState
            (channel.entity);

        this.resultScreen = new
            PageView(state, new BaseScreen(),
                     PageView.VIEW_CAROUSEL,
                     0);

        this.resultScreen.setActive(true);

        this.resultScreen.screen.setTitle
            (Strings.get(310));

        App.getInstance().showScreen(this.resultScreen);
    }

    /**
     * Type 16 entries get -10, so they sort after entries with zero or more items; all others rank
     * by itemCount.
     */
    private static int priorityOf(Channel item)
    {
        return item.entity.type == 16 ? -10 : item.itemCount;
    }

    /**
     * Bubble-sorts the channel's child list in place, highest priority first, repeating passes
     * until one makes no swap. For example, [A count 2, B count 5, C type 16] ends as [B, A, C].
     * The channel is saved afterwards, and nothing happens when it has no child list.
     */
    private static void sortByPriority(Channel channel)
    {
        Vector list = channel.getChildren();
        
        if (list == null)
            {
                return;
            }

        boolean swapped = true;
     
        while (swapped == true)
            {
                swapped = false;

                for (int j = 0; j < (list.size() - 1); j++)
                    {
                        Entity curEntity =
                            (Entity) list.elementAt(j);
                        
                        Entity nextEntity = 
                            (Entity) list.elementAt(j + 1);        

                        Channel curItem =
                            Channel.find(curEntity);
                        
                        Channel nextItem =
                            Channel.find(nextEntity);

                        if (EntitySearchForm.priorityOf(curItem) <
                            EntitySearchForm.priorityOf(nextItem))
                            {
                                list.setElementAt(curEntity, (j+1));
                                list.setElementAt(nextEntity, j);
                                swapped = true;
                            }
                    }
            }        

        channel.save();
    }

    /**
     * Rolls up result counts recursively: each child of type 1 or 2 adds its own rolled-up total
     * minus one, and other children are skipped. A channel with itemCount 2 whose two type 1
     * children total 3 and 4 ends with 2 + 2 + 3 = 7. Children are sorted only after their counts
     * are updated, because priorityOf reads itemCount.
     */
    private int updateCounts(Channel channel)
    {
        int itemCount = channel.itemCount;
             
        if ((channel.getChildCount() > 0))
            {
                Enumeration entities =
                    channel.getChildren().elements();
                
                while (entities.hasMoreElements())
                    {
                        Channel item;
                        
                        if (((item = Channel.find
                             ((Entity) entities.nextElement()))
                            .entity.type !=
                            1) && 
                            (item.entity.type != 2))
                            {
                                continue;
                            }

                        itemCount += (updateCounts(item) - 1);
                    }

                
                EntitySearchForm.sortByPriority
                    (channel);
            }
        // Uses the count from before the roll-up, since itemCount is overwritten below.
        if ((channel.itemCount == 0) || (channel.getChildCount() > 0))
            {
               
                channel.loaded = true;
                
                channel.save();
            }

       
        channel.itemCount = itemCount;
        
        // A zero total leaves the subtitle unchanged. A total of 1 selects string 312 and any
        // larger total selects 311, with the number filled in.
        if (itemCount > 0)
            {
                channel.subtitle =
                    Strings.format
                    (itemCount == 1 ? 312 :
                     311,
                      new String []{Integer.toString(itemCount)});
            }

        channel.save();            
        
        return itemCount;
    }

    public final void commandAction(Command command, Displayable screen)
    {
        if (command == CommandBar.back)
            {
                // Stops the polling thread before the form is removed.
                this.runThread = false;
             
                // Deletes every store whose name starts with VC_1.
                String prefix =
                    
                  "VC_" +
                    
                    Integer.toString
                    (1);

                StoreManager storeManager =
                    StoreManager.getInstance();
                
                storeManager.deleteStoresWithPrefix(prefix);

                ScreenManager.getInstance().remove(this.form);
                
                return;
            }
        else if (command == CommandBar.search)
            {               
                buildSearch();
            }
    }

    public final void onFailure(ActionException2
                                exception,
                                TaskNode task)
    {
        // Code -10, the code XmlParserDriver raises after cancel, gets its own message (string
        // 305). Code -11 is dropped silently, and any other code opens the error dialog.
        if (exception.errorCode == -10)
            {
                Dialog.showMessage(Strings.get(305));
                return;
            }
        
        if (exception.errorCode != -11)
            {
                Dialog.showError(exception);
            }
    }

    /**
     * Called when a SearchTask finishes. It needs the App.SEARCH channel and throws if that
     * channel is missing.
     */
    public final void onResult(TaskNode task, boolean failed)
    {
        Channel searchResultsNode;
        
        if ((searchResultsNode = Channel.find(App.SEARCH)) == null)
            {                
                throw new RuntimeException("Search error");
            }
        
        // Counts are rolled up first, because both branches below test itemCount.
        updateCounts(searchResultsNode);
        
        Channel searchResultsEntity;
        
        // For a single target, the first child holding its results is shown directly, retitled and
        // marked loaded; if that child has no items, string 307 is shown instead.
        if ((this.singleTarget) && (searchResultsNode.getChildCount() > 0))
            {
                Entity listEntity =
                    (Entity) searchResultsNode
                    .getChildren().firstElement();
                
                if ((searchResultsEntity =
                     Channel.find(listEntity)).itemCount < 1)
                    {
                        Dialog.showMessage(Strings.get(307));
                        
                        return;
                    }
          
                searchResultsEntity.title =
                    Strings.get(310);
            
                searchResultsEntity.loaded = true;
                
                searchResultsEntity.save();
            }
        else
            { 
                Vector entityList =
                    searchResultsNode.getChildren();
                
                // Walks backwards so that removing an entry does not shift the entries still to be
                // visited.
                for (int i = (entityList.size() - 1); i >= 0; i--)
                    {
                        if ((Channel.find((Entity) entityList
                                               .elementAt(i))).itemCount < 1)
                            {
                                entityList.removeElementAt(i);
                            }
                    }

                searchResultsNode.save();
                
                if (searchResultsNode.getChildCount() < 1)
                    {
                        Dialog.showMessage(Strings.get(307));
                        return;
                    }

                searchResultsEntity = searchResultsNode;
            }
	
        showEntity(searchResultsEntity);
    }

    /**
     * Polls the choice group every 350 ms while it exists. If the "all" entry was toggled since
     * the last pass, every entry follows its new state; otherwise any cleared entry clears "all".
     */
    public final void run ()
    {        
        boolean allSelected = false;
        
        if (this.entityChoices == null)
            {
             
                allSelected = false;
            }
        else
            {
               
                allSelected = this.entityChoices.isSelected(0);
            }
        
        // Keeps the first ("all") entry in step with the other entries
        while ((this.runThread) &&
               (this.form != null) &&
               (this.entityChoices != null))
            {
                if (allSelected ==
                    this.entityChoices.isSelected(0))
                    {
                        
                        for (int i = 0;
                             i < this.entityChoices.size();
                             i++)
                            {
                                if (!this.entityChoices.isSelected(i))
                                    {                                        
                                        this.entityChoices.setSelectedIndex(0, false);
                                        break;
                                    }
                            }
                    }
                else
                    {                      
                        // For example, if "all" is checked and entry 3 is then cleared, one pass
                        // clears "all". If "all" is then checked again, the next pass sees the
                        // change and selects every entry.
                        allSelected = this.entityChoices.isSelected(0);
                        
                        for (int i = 0;
                             i < this.entityChoices.size();
                             i++)
                            {    
                                this.entityChoices.setSelectedIndex
                                    (i, allSelected);
                            }
                    }
                
                // Remembered so the next pass can tell whether "all" was toggled in between.
                allSelected = this.entityChoices.isSelected(0);

                try
                    {
                        //Wait 350ms before next iteration...
                        Thread.sleep(350);
                    }
                catch (InterruptedException ie)
                    {
                        this.runThread = false;
                    }
            }
    }
}
