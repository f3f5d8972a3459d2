/**
 * Turns a value into text and exposes its serializable format.
 */
public interface ValueFormatter
{
    public BinarySerializable getFormat();
    public String format(Object value);
}
