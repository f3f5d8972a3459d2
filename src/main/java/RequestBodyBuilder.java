/**
 * Builds the body of the configuration request sent to the master server: the request element
 * with the description of this client. Details and query answers are added to it later.
 */
public final class RequestBodyBuilder {

    public RequestBodyBuilder() {
    }

    public Location build() {
        Location body = new Location("configurationRequest");
        body.setAttribute("version", "2.0");
        body.addChild(new ClientInfo().build());
        return body;
    }
}
