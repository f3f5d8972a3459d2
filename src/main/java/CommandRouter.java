import javax.microedition.lcdui.Command;

/**
 * Dispatches each command to its action on the page controller or its selected item.
 */
public final class CommandRouter {
    private PageController context;

    public CommandRouter(PageController controller) {
        this.context = controller;
    }

    public final void handleCommand(Command command) {
        if (command == CommandBar.play) {
            Channel list = context.getChannel();

            // From a search channel the search form is given the root channel instead.
            if (list.entity.equals(EntityType.SEARCH)) {
                list = App.getRootChannel();
            }
            ScreenManager.getInstance().show(new EntitySearchForm(list).getForm());
        } else if (command == CommandBar.resume) {
            SubscriptionList sl = new SubscriptionList();
            // The list is passed as both screen and list so it gets onDataChanged when shown.
            ScreenManager.getInstance().show(sl, sl);
        } else if (command == CommandBar.view) {
            if (Settings2.select(context.getSelected().entity, true)) {
                App.getInstance().getController().redraw();
            }
        } else if (command == CommandBar.settings) {
            UrlLauncher2.open(Settings.getString((short) 27));
        } else if (command == CommandBar.about) {
            ScreenManager.getInstance().show(new SettingsMenu());
        } else if (command == CommandBar.skip) {
            ScreenManager.getInstance().show(new MainMenu());
        } else if (command == CommandBar.update) {
            ScreenManager.getInstance().show(new HistoryList());
        } else if (command == CommandBar.primaryAction) {
            ScreenManager.getInstance().show(new InfoForm(command.getLabel(), PageController.getInfo(context)));
        } else if (command == CommandBar.search) {
            // Services are shut down before the content handler is created.
            MoshUtil.shutdownServices();
            new MediaContentHandler(context.getSelected());
        } else if (command == CommandBar.reload && context.getSelected().linkUrl != null) {
            UrlLauncher2.open(context.getSelected().linkUrl);
        } else if (command == CommandBar.open) {
            // Navigation is skipped while an Application is active; open passes true, save and
            // clear pass false.
            if (Application.getActive() == null) Navigator.open(context.getSelected(), true);
        } else if (command == CommandBar.save || command == CommandBar.clear) {
            if (Application.getActive() == null) Navigator.open(context.getSelected(), false);
        } else if (command == CommandBar.secondaryAction) {
            context.getSelected().action.run();
        } else if (command == CommandBar.exit) {
            SubscriptionList sl = new SubscriptionList(context.getSelected());
            ScreenManager.getInstance().show(sl, sl);
        } else if (command == CommandBar.share) {
            SmsPurchaseScreen sms = new SmsPurchaseScreen(65286);
            sms.putParam("smsMessage", new StringBuffer().append("Your friend wants you to check this out: ").append(context.getSelected().getMetadata("share", "uri")).toString());
            // The address refers to the "%0" parameter, which is given the label "Phone number".
            sms.putParam("smsAddress", "%0");
            sms.putParam("%0", "Phone number");
            sms.execute();
        } else if (command == CommandBar.bookmark) {
            ResultFeedbackHandler.submitBookmark(0, context.getSelected().entity, null);
        } else if (command == CommandBar.comment) {
            // Kind 1 is sent for comment, kind 2 for report.
            ScreenManager.getInstance().show(new ReportForm(1, context.getSelected().entity));
        } else if (command == CommandBar.report) {
            ScreenManager.getInstance().show(new ReportForm(2, context.getSelected().entity));
        }
    }

}
