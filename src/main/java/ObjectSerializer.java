import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utility class for serialization and de-serialization of the supported object types.
 * 
 */
public final class ObjectSerializer {
	/**
	 * Store supported <code>Object</code>s to the output stream.
	 * @param x the output stream
	 * @param y the object that can only belong to the supported type
	 * 
	 * @throws IOException if an I/O problem occurs with the stream
	 * @throws IllegalArgumentException for an unsupported {@link Object} type
	 */
	public static void writeObject(DataOutputStream x, Object y) throws IOException, IllegalArgumentException {
		// Each value is a two-byte type tag followed by its payload, and readObject must use the
		// same tags.
		if (y == null) {
			x.writeShort(1/*NULL*/);
		} else {
			if (y instanceof String) {
				x.writeShort(2/*STRING*/);
				// writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes.
				x.writeUTF((String)y);
			} else if (y instanceof Byte) {
				x.writeShort(3/*BYTE*/);
				x.writeByte(((Byte)y).byteValue());
			} else if (y instanceof Short) {
				x.writeShort(4/*SHORT*/);
				x.writeShort(((Short)y).shortValue());
			} else if (y instanceof Integer) {
				x.writeShort(5/*INT*/);
				x.writeInt(((Integer)y).intValue());
			} else if (y instanceof Long) {
				x.writeShort(6/*LONG*/);
				x.writeLong(((Long)y).longValue());
			} else if (y instanceof Boolean) {
				x.writeShort(7/*BOOLEAN*/);
				x.writeBoolean(((Boolean)y).booleanValue());
			} else if (y instanceof Vector) {
				// Containers write an int count and then each element recursively, so nesting
				// round-trips. Subclasses of Vector or Hashtable are written under the base tag.
				x.writeShort(1000/*VECTOR*/);
				Vector<?> z = (Vector<?>)y;
				x.writeInt(z.size());
				Enumeration<?> n = z.elements();
				while(n.hasMoreElements())
					writeObject(x, n.nextElement());
			} else if (y instanceof Hashtable) {
				x.writeShort(1001/*HASHTABLE*/);
				Hashtable<?, ?> z = (Hashtable<?, ?>)y;
				x.writeInt(z.size());
				Enumeration<?> n = z.keys();
				while(n.hasMoreElements())
				{
					Object val = null;					// values
					Object key = n.nextElement();	// key
					val = z.get(key);
					// Key first, then value, the order readObject expects.
					writeObject(x, key);
					writeObject(x, val);
				}
			} else if(y instanceof Cookie) {
				Cookie z = (Cookie)y;
				x.writeShort(1003/*COOKIE*/);
				z.write(x);
			} else {
				// Nothing is written for the rejected value, but enclosing containers may already
				// be partly written.
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Read supported <code>Object</code>s from the input stream.
	 * @param x the stream of serialized bytes
	 *
	 * @return a object of supported type
	 * @throws IOException if an I/O problem occurs with the stream or the type is unknown
	 */
	public static Object readObject(DataInputStream x) throws IOException {
		Object y = null;
		int n;							// size of result
		int m;							// counter
		short s = x.readShort(); 	// node type
		switch(s) {
			case 1/*NULL*/:
				break;
			case 2/*STRING*/:
				y = x.readUTF();
				break;
			case 3/*BYTE*/:
				y = new Byte(x.readByte());
				break;
			case 4/*SHORT*/:
				y = new Short(x.readShort());
				break;
			case 5/*INT*/:
				y = new Integer(x.readInt());
				break;
			case 6/*LONG*/:
				y = new Long(x.readLong());
				break;
			case 7/*BOOLEAN*/:
				y = new Boolean(x.readBoolean());
				break;
			case 1000/*VECTOR*/:
				n = x.readInt();
				// The capacity comes from the stream, and a negative count makes the constructor
				// throw IllegalArgumentException.
				Vector<Object> z = new Vector<Object>(n);
				for(m = 0; m < n; m++)					
					z.addElement(readObject(x));
				y = z;
				break;
			case 1001/*HASHTABLE*/:
				Hashtable<Object,Object> h = new Hashtable<Object,Object>();
				n = x.readInt();
				for(m = 0; m < n; m++)
				{
					Object val = null;					// values
					Object key = null; 				// key
					key = readObject(x);		// key
					val = readObject(x);		// values
					// Hashtable rejects null, so a NULL-tagged key or value throws
					// NullPointerException here.
					h.put(key, val);
				}
				y = h;
				break;
			
			case 1003/*COOKIE*/:
				y = Cookie.read(x);
				break;
			
			default:
				// An unknown tag fails with the stream left part-read.
				throw new IOException();
		}
		return y;
	}
}
