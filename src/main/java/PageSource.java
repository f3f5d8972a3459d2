// An object that carries an XML request.
public interface PageSource {
    /**
     * Returns the XML request this object carries.
     */
    XmlRequest getXmlRequest();
}
