// Request for catalog data from the content server. Parsed catalog
// entries and follow-up requests are passed to the task chain.
//
public final class CatalogRequest extends XmlRequest {

    // Chain that receives the parsed catalog entries and follow-up requests.
    public TaskChain chain;

    // Creates a request without a sub-command.
    private CatalogRequest(final String serverUri, final TaskChain chain, final ProgressListener progressListener) {
        this(serverUri, chain, progressListener, null);
    }

    // Extended constructor with optional sub-command.
    // When subCmd is non-null, a <details> tag with <detail id="catalogRequest" value="subCmd"/>
    // is injected into the XML body before sending.
    public CatalogRequest(final String serverUri, final TaskChain chain, final ProgressListener progressListener, final String subCmd) {
        // super runs first, and then the body is replaced, so whatever body the base constructor
        // set is dropped before the details are added.
        super(serverUri, chain, progressListener);
        // start from an empty request body
        xmlBody = (new RequestBodyBuilder()).build();
        if (subCmd != null) {
            xmlBody.addChild(buildDetails(subCmd));
        }
        // The chain passed to the base constructor is also kept here, for onBodyReady and the
        // parser.
        this.chain = chain;
    }

    // Builds: <details><detail id="catalogRequest" value="subCmd"/></details>
    private static Location buildDetails(String subCmd) {
        Location details = new Location("details");
        Location detail = new Location("detail");
        detail.setAttribute("id", "catalogRequest");
        detail.setAttribute("value", subCmd);
        details.addChild(detail);
        return details;
    }

    // Adds the details to this request's body and passes a
    // follow-up request carrying them to the chain.
    public final void onBodyReady(final Location details) {
        // The same details node is added to this body and to the follow-up request's body. The
        // follow-up keeps the server and progress listener but has no sub-command.
        xmlBody.addChild(details);
        // create a new request as the form is incrementally
        // created
        CatalogRequest catalogRequest = new CatalogRequest(serverUri, chain, context);
        // cache the current form to the new request
        catalogRequest.xmlBody.addChild(details);
        // hand the new request to the chain
        chain.setCatalogRequest(catalogRequest);
    }

    // Creates the handler for parsing the catalog response.
    public final XmlHandler createHandler() {
        // Each call returns a new handler bound to this request.
        return new ResponseHandler2(this);
    }
}
