/**
 * Turns file URLs into the native paths that the phone's own file API takes.
 */
public final class PathUtil {

    private PathUtil() {
    }

    /**
     * "file:///C:/x/y.jar" (also with a host, "file://localhost/E:/x") gives "C:\\x\\y.jar".
     * A native path is returned as it is.
     */
    public static String toFilePath(String url) {
        if (!url.startsWith("file://")) {
            return url;
        }
        return url.substring(url.indexOf('/', 7) + 1).replace('/', '\\');
    }
}
