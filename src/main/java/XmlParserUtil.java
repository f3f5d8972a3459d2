import java.io.Reader;

// Availability check and factory for the SAX-based XML parser.
public final class XmlParserUtil {

    // Checks whether the SAX classes are present on this device.
    public static boolean isAvailable() {
        try {
            // Looking up one SAX helper class is enough to decide availability.
            Class.forName("org.xml.sax.helpers.DefaultHandler");
            return true;
        } catch (final ClassNotFoundException e) {
            return false;
        } catch (final Error e) {
            // In case of a system error, we will handle the operation as if the exception "ClassNotFound" is raised.
            return false;
        }
    }

    // Creates a parser for the given source; null if it cannot be set up.
    public static XmlParserDriver createDriver(final Reader source, final XmlHandler handler, final ProgressListener progress) {
        // Any exception from init yields null, so callers must check the result before use; errors
        // are not caught here.
        try {
            XmlParserDriver parser = new XmlParserDriver();
            parser.init(source, handler, progress);
            return parser;
        } catch (final Exception e) {
            return null;
        }
    }
}
