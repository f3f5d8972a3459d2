import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the reply to an installation report. The report counts as delivered unless the reply
 * holds an error element below its root, which fails the request and names the reported content.
 */
public final class EntityHandler2 implements XmlHandler {

    /** The report that was sent. */
    private Location report;

    public EntityHandler2(Location report) {
        this.report = report;
    }

    public final void startElement(String name, int depth, Hashtable attrs, String text) throws ActionException2 {
        if (name.equals("error") && depth == 2) {
            int code;
            try {
                code = Integer.parseInt((String) attrs.get("code"));
            } catch (Exception e) {
                throw new ActionException2(-2);
            }
            throw new ActionException2(code, getContentUri(), (String) attrs.get("id"), null);
        }
    }

    public final void endElement(String name, int depth) throws ActionException2 {
    }

    public final void onError(ActionException2 e) throws ActionException2 {
        throw e;
    }

    /**
     * The content address in installationReport/installation/contentUri of the report.
     */
    private String getContentUri() {
        Vector parts = report.getChildren("installationReport");
        String[] path = { "installation", "contentUri" };
        for (int i = 0; i < path.length && !parts.isEmpty(); i++) {
            parts = ((Location) parts.elementAt(0)).getChildren(path[i]);
        }
        return parts.isEmpty() ? null : ((Location) parts.elementAt(0)).text;
    }
}
