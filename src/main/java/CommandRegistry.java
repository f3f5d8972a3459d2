/**
 * Adds the item commands that apply to a channel to a command round: open (buy) for a channel
 * that offers purchase options, save (use the purchased item) for one that has been bought.
 */
public final class CommandRegistry {

    private CommandRegistry() {
    }

    public static void attach(Channel source, CommandBar bar) {
        if (source.getOptionCount() > 0) {
            bar.addCommand(CommandBar.open);
        }
        if (PurchaseCache.get(source.entity) != null) {
            bar.addCommand(CommandBar.save);
        }
    }
}
