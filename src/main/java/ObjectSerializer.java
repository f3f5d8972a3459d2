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
	 * @param out the output stream
	 * @param value the object that can only belong to the supported type
	 * 
	 * @throws IOException if an I/O problem occurs with the stream
	 * @throws IllegalArgumentException for an unsupported {@link Object} type
	 */
	public static void writeObject(DataOutputStream out, Object value) throws IOException, IllegalArgumentException {
		// Each value is a two-byte type tag followed by its payload, and readObject must use the
		// same tags.
		if (value == null) {
			out.writeShort(1/*NULL*/);
		} else {
			if (value instanceof String) {
				out.writeShort(2/*STRING*/);
				// writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes.
				out.writeUTF((String)value);
			} else if (value instanceof Byte) {
				out.writeShort(3/*BYTE*/);
				out.writeByte(((Byte)value).byteValue());
			} else if (value instanceof Short) {
				out.writeShort(4/*SHORT*/);
				out.writeShort(((Short)value).shortValue());
			} else if (value instanceof Integer) {
				out.writeShort(5/*INT*/);
				out.writeInt(((Integer)value).intValue());
			} else if (value instanceof Long) {
				out.writeShort(6/*LONG*/);
				out.writeLong(((Long)value).longValue());
			} else if (value instanceof Boolean) {
				out.writeShort(7/*BOOLEAN*/);
				out.writeBoolean(((Boolean)value).booleanValue());
			} else if (value instanceof Vector) {
				// Containers write an int count and then each element recursively, so nesting
				// round-trips. Subclasses of Vector or Hashtable are written under the base tag.
				out.writeShort(1000/*VECTOR*/);
				Vector<?> vector = (Vector<?>)value;
				out.writeInt(vector.size());
				Enumeration<?> elements = vector.elements();
				while(elements.hasMoreElements())
					writeObject(out, elements.nextElement());
			} else if (value instanceof Hashtable) {
				out.writeShort(1001/*HASHTABLE*/);
				Hashtable<?, ?> table = (Hashtable<?, ?>)value;
				out.writeInt(table.size());
				Enumeration<?> keys = table.keys();
				while(keys.hasMoreElements())
				{
					Object val = null;					// values
					Object key = keys.nextElement();	// key
					val = table.get(key);
					// Key first, then value, the order readObject expects.
					writeObject(out, key);
					writeObject(out, val);
				}
			} else if(value instanceof Cookie) {
				Cookie cookie = (Cookie)value;
				out.writeShort(1003/*COOKIE*/);
				cookie.write(out);
			} else {
				// Nothing is written for the rejected value, but enclosing containers may already
				// be partly written.
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Read supported <code>Object</code>s from the input stream.
	 * @param in the stream of serialized bytes
	 *
	 * @return a object of supported type
	 * @throws IOException if an I/O problem occurs with the stream or the type is unknown
	 */
	public static Object readObject(DataInputStream in) throws IOException {
		Object result = null;
		int size;							// size of result
		int i;							// counter
		short type = in.readShort(); 	// node type
		switch(type) {
			case 1/*NULL*/:
				break;
			case 2/*STRING*/:
				result = in.readUTF();
				break;
			case 3/*BYTE*/:
				result = new Byte(in.readByte());
				break;
			case 4/*SHORT*/:
				result = new Short(in.readShort());
				break;
			case 5/*INT*/:
				result = new Integer(in.readInt());
				break;
			case 6/*LONG*/:
				result = new Long(in.readLong());
				break;
			case 7/*BOOLEAN*/:
				result = new Boolean(in.readBoolean());
				break;
			case 1000/*VECTOR*/:
				size = in.readInt();
				// The capacity comes from the stream, and a negative count makes the constructor
				// throw IllegalArgumentException.
				Vector<Object> vector = new Vector<Object>(size);
				for(i = 0; i < size; i++)					
					vector.addElement(readObject(in));
				result = vector;
				break;
			case 1001/*HASHTABLE*/:
				Hashtable<Object,Object> table = new Hashtable<Object,Object>();
				size = in.readInt();
				for(i = 0; i < size; i++)
				{
					Object val = null;					// values
					Object key = null; 				// key
					key = readObject(in);		// key
					val = readObject(in);		// values
					// Hashtable rejects null, so a NULL-tagged key or value throws
					// NullPointerException here.
					table.put(key, val);
				}
				result = table;
				break;
			
			case 1003/*COOKIE*/:
				result = Cookie.read(in);
				break;
			
			default:
				// An unknown tag fails with the stream left part-read.
				throw new IOException();
		}
		return result;
	}
}
