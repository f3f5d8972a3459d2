import javax.microedition.midlet.MIDlet;

/**
 * Builds the element that describes this client (application and platform) to a server.
 */
public final class ClientInfo {

    public ClientInfo() {
    }

    /**
     * Values the platform does not give are left out.
     */
    public Location build() {
        MIDlet midlet = Settings.getMidlet();
        Location info = new Location("clientInfo");
        info.setAttribute("name", midlet.getAppProperty("MIDlet-Name"));
        info.setAttribute("version", midlet.getAppProperty("MIDlet-Version"));
        info.setAttribute("platform", System.getProperty("microedition.platform"));
        info.setAttribute("locale", System.getProperty("microedition.locale"));
        info.setAttribute("configuration", System.getProperty("microedition.configuration"));
        info.setAttribute("profiles", System.getProperty("microedition.profiles"));
        return info;
    }
}
