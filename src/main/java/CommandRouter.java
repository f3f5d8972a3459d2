/*
 * Dispatches a command chosen from CommandBar to its action by comparing object identity, checking
 * the branches in order and running at most one. Most actions use the PageController's target
 * entry, fetched fresh for each command; the others open menus, forms or lists through the
 * ScreenManager singleton.
 */
import javax.microedition.lcdui.Command;

public final class CommandRouter {
    private PageController context;

    public CommandRouter(PageController controller) {
        this.context = controller;
    }

    public final void handleCommand(Command command) {
        if (command == CommandBar.search) {
            Channel channel = context.getCurrentPage();

            // On the search page itself, the search form is opened for the root channel instead.
            if (channel.entity.equals(App.SEARCH)) {
                channel = App.getRootChannel();
            }
            ScreenManager.getInstance().show(new EntitySearchForm(channel).getForm());
        } else if (command == CommandBar.subscriptions) {
            SubscriptionList sl = new SubscriptionList();
            ScreenManager.getInstance().show(sl, sl);
        } else if (command == CommandBar.setDefault) {
            // The display is refreshed only when ChannelStore.select returns true.
            if (ChannelStore.select(context.getTargetEntry().entity, true)) {
                App.getInstance().getController().refreshDisplay();
            }
        } else if (command == CommandBar.updateApp) {
            UrlLauncher2.open(Settings.getString((short) 27));
        } else if (command == CommandBar.settings) {
            ScreenManager.getInstance().show(new SettingsMenu());
        } else if (command == CommandBar.menu) {
            ScreenManager.getInstance().show(new MainMenu());
        } else if (command == CommandBar.purchases) {
            ScreenManager.getInstance().show(new HistoryList());
        } else if (command == CommandBar.primaryAction) {
            ScreenManager.getInstance().show(new InfoForm(command.getLabel(), context.getTargetEntry()));
        } else if (command == CommandBar.preview) {
            // Memory is freed first, and the MediaContentHandler is built only for what its
            // constructor does; no reference to it is kept.
            MoshUtil.freeMemory();
            new MediaContentHandler(context.getTargetEntry());
        } else if (command == CommandBar.goToLink && context.getTargetEntry().linkUrl != null) {
            UrlLauncher2.open(context.getTargetEntry().linkUrl);
        } else if (command == CommandBar.buy) {
            // Navigation is skipped while an Application is active; buy passes true, download and
            // call pass false.
            if (Application.getInstance() == null) Navigator.open(context.getTargetEntry(), true);
        } else if (command == CommandBar.download || command == CommandBar.call) {
            if (Application.getInstance() == null) Navigator.open(context.getTargetEntry(), false);
        } else if (command == CommandBar.secondaryAction) {
            // The entry's action runs on the calling thread.
            context.getTargetEntry().action.run();
        } else if (command == CommandBar.subscription) {
            SubscriptionList sl = new SubscriptionList(context.getTargetEntry());
            ScreenManager.getInstance().show(sl, sl);
        } else if (command == CommandBar.share) {
            SmsPurchaseScreen sms = new SmsPurchaseScreen(65286);
            // The message ends with the target entry's share uri detail; smsAddress is set to the
            // key %0, which is itself put as a parameter with the value Phone number.
            sms.putParam("smsMessage", new StringBuffer().append("Your friend wants you to check this out: ").append(context.getTargetEntry().getDetail("share", "uri")).toString());
            sms.putParam("smsAddress", "%0");
            sms.putParam("%0", "Phone number");
            sms.execute();
        } else if (command == CommandBar.bookmark) {
            ResultFeedbackHandler.submitUserAction(0, context.getTargetEntry().entity, null);
        } else if (command == CommandBar.comment) {
            ScreenManager.getInstance().show(new ReportForm(1, context.getTargetEntry().entity));
        } else if (command == CommandBar.report) {
            ScreenManager.getInstance().show(new ReportForm(2, context.getTargetEntry().entity));
        }
    }

}
