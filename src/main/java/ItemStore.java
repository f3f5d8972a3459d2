/*
 * Persists ServerConfig records through the StoreManager singleton, one store per config, all
 * named with the prefix SI_ so they can be listed or deleted together. Keys are built from hash
 * codes, either of a config's url and sessionId or of a catalog's channel entity namespace and id.
 * loadAll reads every prefixed store back, and loadItems flattens their item vectors into one
 * list.
 */
import java.util.Vector;

public final class ItemStore {

    /**
     * Example: a url hash of 5 and a sessionId hash of -7 give SI_5n-7; the 'n' keeps the two
     * numbers apart.
     */
    private static String keyFor(ServerConfig ds) {
        return new StringBuffer("SI_").append(ds.url.hashCode()).append('n')
                .append(ds.sessionId.hashCode()).toString();
    }

    /**
     * load finds a record only when this catalog-derived key equals the one save wrote from url
     * and sessionId.
     */
    private static String keyFor(Catalog cat) {
        return new StringBuffer("SI_").append(cat.channel.entity.namespace.hashCode())
                .append('n').append(cat.channel.entity.id.hashCode()).toString();
    }

    public static void save(ServerConfig ds) {
        if (ds != null) {
            Vector items;
            // An empty or missing item list never writes; it deletes the saved record instead,
            // except when the profile's delivery mode is manualContinous, where the old record is
            // kept.
            if ((items = ds.items) == null || items.size() == 0) {
                Channel prof;
                if ((prof = ds.getProfile()) != null && !prof.catalog.deliveryMode.equals("manualContinous"))
                    remove(ds);
                return;
            }
            StoreManager.getInstance().writeObject(keyFor(ds), ds);
        }
    }

    public static void clearAll() {
        StoreManager.getInstance().deleteStoresWithPrefix("SI_");
    }

    public static void remove(ServerConfig ds) {
        if (ds != null)
            StoreManager.getInstance().deleteStore(keyFor(ds));
    }

    public static ServerConfig load(Catalog cat) {
        if (cat != null) {
            ServerConfig ds = new ServerConfig(cat);
            // readObject fills ds in place; a false result means nothing was read, so null is
            // returned rather than a half-built config.
            if (StoreManager.getInstance().readObject(keyFor(cat), ds))
                return ds;
            return null;
        }
        return null;
    }

    public static Vector loadAll() {
        Vector vStoreIds;
        Vector vDsList = new Vector();
        if ((vStoreIds = StoreManager.listStoresWithPrefix("SI_")) != null) {
            int count = vStoreIds.size();
            for (int i = 0; i < count; i++) {
                // One ServerConfig is added per listed store id; the result of readObject is not
                // checked here.
                ServerConfig ds = new ServerConfig();
                StoreManager.getInstance().readObject(vStoreIds.elementAt(i).toString(), ds);
                vDsList.addElement(ds);
            }
        }
        return vDsList;
    }

    public static Vector loadItems() {
        Vector allSources = loadAll();
        Vector allItems = new Vector();
        for (int i = 0, size = allSources.size(); i < size; i++) {
            ServerConfig ds;
            if ((ds = (ServerConfig)allSources.elementAt(i)).items != null) {
                int j = 0;
                int itemSize = ds.items.size();
                while (j < itemSize) {
                    // Each element is cast to ScheduledItem, so any other type in a config's items
                    // would throw ClassCastException.
                    allItems.addElement((ScheduledItem)ds.items.elementAt(j));
                    j++;
                }
            }
        }
        return allItems;
    }
}
