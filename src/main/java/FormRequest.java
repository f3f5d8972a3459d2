// Request that submits a form to the content server and receives
// the next step of the form.
//
public class FormRequest extends BaseRequest {
    // Form being updated
    public AbstractNodeUpdater callback;
    public Location pendingDetails = null;

    public FormRequest(final Location body, final String server, final String type, final AbstractNodeUpdater updater) {
        // The form updater serves as both the result listener and the progress listener.
        super(body, server, type, updater, updater);
        callback = updater;
    }

    public final void releaseResources() {
        // The body is reset and only the pending details are put back, before the form moves to
        // its next round.
        clearBody();
        if (pendingDetails != null) {
            appendBody(pendingDetails);
        }

        // chain the conversation form
        if (callback != null) {
            callback.beginResponse();
        }
        // Base cleanup runs last, after the body has been rebuilt.
        super.releaseResources();
    }

    // Spawns a new FormRequest with the server's new form data as
    // a <details> element.
    public final void spawnChild(final Location details) {
        // create a new request as the form is incrementally created
        FormRequest child = new FormRequest(baseBody, serverUri, getNamespace(), callback);
        // select the incremental sub-form to send as the current
        // request
        child.pendingDetails = details;
        // The child starts from baseBody; its details are appended only in its own
        // releaseResources.
        callback.addRequest(child);
        callback.start();
    }

    public XmlHandler createHandler() {
        return new EntityQueryHandler(this);
    }
}
