/**
 * Adds the item commands that apply to a channel to a command round: buy for a channel
 * that offers purchase options, download (use the purchased item) for one that has been bought.
 */
public final class CommandRegistry {

    private CommandRegistry() {
    }

    public static void attach(Channel source, CommandBar bar) {
        if (source.getOptionCount() > 0) {
            bar.addCommand(CommandBar.buy);
        }
        if (PurchaseCache.get(source.entity) != null) {
            bar.addCommand(CommandBar.download);
        }
    }
}
