import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps at most capacity values in memory, least recently used dropped first, each backed by its
 * own record store. The ValueFormatter names the store of a key and gives an empty value to read
 * into. Puts and removes are written by flush; a value dropped from memory is written first.
 */
public final class LruCache {

    private int capacity;
    private ValueFormatter formatter;
    /** Keys in use order, most recent last. */
    private Vector order = new Vector();
    private Hashtable values = new Hashtable();
    private Hashtable pending = new Hashtable();
    private Vector removed = new Vector();

    public LruCache(int capacity, ValueFormatter formatter) {
        this.capacity = capacity;
        this.formatter = formatter;
    }

    public synchronized void put(Object key, Object value) {
        values.put(key, value);
        pending.put(key, value);
        removed.removeElement(key);
        touch(key);
    }

    /** Reads the store on a miss; null when nothing is stored for the key. */
    public synchronized Object get(Object key) {
        Object value = values.get(key);
        if (value == null) {
            if (removed.contains(key)) {
                return null;
            }
            BinarySerializable stored = formatter.getFormat();
            if (!StoreManager.getInstance().readObject(formatter.format(key), stored)) {
                return null;
            }
            value = stored;
            values.put(key, value);
        }
        touch(key);
        return value;
    }

    public synchronized void remove(Object key) {
        values.remove(key);
        pending.remove(key);
        order.removeElement(key);
        if (!removed.contains(key)) {
            removed.addElement(key);
        }
    }

    /** Deletes the stores of removed keys and writes the values put since the last flush. */
    public synchronized void flush() {
        for (Enumeration e = removed.elements(); e.hasMoreElements(); ) {
            StoreManager.getInstance().deleteStore(formatter.format(e.nextElement()));
        }
        removed.removeAllElements();
        for (Enumeration e = pending.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            StoreManager.getInstance().writeObject(formatter.format(key), (BinarySerializable) pending.get(key));
        }
        pending.clear();
    }

    private void touch(Object key) {
        order.removeElement(key);
        order.addElement(key);
        while (order.size() > capacity) {
            Object oldest = order.elementAt(0);
            order.removeElementAt(0);
            Object value = pending.remove(oldest);
            if (value != null) {
                StoreManager.getInstance().writeObject(formatter.format(oldest), (BinarySerializable) value);
            }
            values.remove(oldest);
        }
    }
}
