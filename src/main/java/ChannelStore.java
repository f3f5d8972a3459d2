import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The default (home) channel the user chose with "Set as default". The choice is kept in record
 * store "BM_default", which cache clean-ups keep; without a choice the root is the default.
 */
public final class ChannelStore implements BinarySerializable {

    private static final String STORE = "BM_default";
    private static final ChannelStore store = new ChannelStore();
    private static boolean read = false;

    private Entity selected;

    private ChannelStore() {
    }

    /**
     * Makes the entity the default, written at once when save is set. Returns true when the
     * default changed, so the page must be redrawn.
     */
    public static synchronized boolean select(Entity entity, boolean save) {
        if (entity == null || entity.equals(getDefault())) {
            return false;
        }
        store.selected = entity;
        if (save) {
            StoreManager.getInstance().writeObject(STORE, store);
        }
        return true;
    }

    /** The chosen default entity, or App.rootEntity when none was chosen. */
    public static synchronized Entity getDefault() {
        if (!read) {
            read = true;
            StoreManager.getInstance().readObject(STORE, store);
        }
        return store.selected != null ? store.selected : App.rootEntity;
    }

    public final void readFrom(DataInputStream in) throws IOException {
        selected = Entity.read(in);
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        selected.write(out);
    }
}
