import java.util.Enumeration;
import java.util.Hashtable;

// Result listener for user action requests. Shows a confirmation
// message once a request has been processed.
public final class ResultFeedbackHandler implements ResultListener {

    // Builds a user action request with the given parameters and enqueues it.
    public static void submitUserAction(final int actionType, final Entity entity, final Hashtable params) {
        // The request is built without an updater; a handler is its listener for the confirmation.
        final UserActionRequest request = new UserActionRequest(actionType, entity, null);
        request.parent = new ResultFeedbackHandler();

        // Null params is allowed and sends no values; every key and value must be a String or the
        // cast fails.
        if (params != null) {
            final Enumeration keys = params.keys();
            while (keys.hasMoreElements()) {
                final String key = (String)keys.nextElement();
                request.sendValue(key, (String)params.get(key));
            }
        }

        RequestDispatcher.getInstance().enqueue(request);
    }

    public final void onResult(final TaskNode node, final boolean failed) {
        final UserActionRequest request = (UserActionRequest)node;

        // Only operation types 0 to 2 show a message; any other type finishes silently.
        switch (request.operationType) {
        case 0:
            Dialog.showMessage("A bookmark has been added");
            return;
        case 1:
            Dialog.showMessage("Thanks!\nYour comment has been added");
            return;
        case 2:
            Dialog.showMessage("Thanks!\nMorgan will evaluate your report");
            return;
        default:
        }
    }

    public final void onFailure(final ActionException2 error, final TaskNode request) {
    }
}
