import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The BinarySerializable interface provides methods for state reads and writes
 * accordingly with the binary stream semantics.
 *
 */
public interface BinarySerializable {

	/**
	 * readFrom must read fields in the same order and types that writeTo writes them.
	 */
	public void readFrom(DataInputStream d) throws IOException;
	public void writeTo(DataOutputStream d) throws IOException;

}
