/**
 * Request that keeps the entity it was made for in requestInfo and parses its response with a
 * Config handler given this request.
 */
public final class ListRequest extends BaseRequest {
    public Entity requestInfo;

    public ListRequest(Location body, String server, String type, ResultListener resultListener,
            ProgressListener progressListener, final Entity requestInfo) {
        super(body, server, type, resultListener, progressListener);
        this.requestInfo = requestInfo;
    }

    public final XmlHandler createHandler() {
        return new Config(this);
    }
}
