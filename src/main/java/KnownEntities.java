/**
 * Well-known entities of this client besides those App holds: the bookmarks top-level channel,
 * which, like the channel list, is browsed as a whole by the search form.
 */
public final class KnownEntities {

    public static final Entity BOOKMARKS = new Entity(1, "bookmarks", "", (short) 0, "", "bookmarks");

    private KnownEntities() {
    }
}
