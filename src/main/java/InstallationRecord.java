/*
 * Stores a pending installation (entity and package URI) under the store INST and later turns it
 * into an installation report request for the entity's server. saveReport writes the record.
 * sendReport reads it back, builds the XML body and deletes the store, so a saved record feeds
 * only the next sendReport call.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class InstallationRecord extends XmlRequest
    implements BinarySerializable
{
    private Entity entity = null;
    /** Holds value of property packageUri. */
    private String packageUri = null;

    private InstallationRecord (Entity entity, String packageUri)
    {
        super(entity.url, null, null);
        
        this.entity = entity;
        this.packageUri = packageUri;
    }

    /**
     * Empty instance for readObject to fill through readFrom.
     */
    private InstallationRecord ()
    {
        super(null, null, null);
    }

    public static void saveReport
        (Entity entity,
         String packageUri)
    {
        InstallationRecord record =
            new InstallationRecord
            (entity, packageUri);

        StoreManager storeManager =
            StoreManager.getInstance();
        
        storeManager.writeObject
            ("INST", record);
    }

    /**
     * Returns null when nothing is stored, and the store is deleted either way. elapsedTime and
     * statusCode come from the arguments; the entity id and contentUri come from the stored
     * record.
     */
    public static InstallationRecord sendReport(int code,
                                                long time)
    {
        InstallationRecord stored =
            new InstallationRecord();
        
        StoreManager storeManager =
            StoreManager.getInstance();

        InstallationRecord result = null;
        
        if (storeManager.readObject
            ("INST", stored))
            {
                result = new InstallationRecord
                    (stored.entity,
                     stored.packageUri);
          
                Location requestLocation =
                    new Location
                    ("installationReport");

                Location instLocation =
                    new Location("installation");
        
                instLocation.setAttribute
                    ("elapsedTime",
                     Long.toString(time));
        
                instLocation.setAttribute
                    ("statusCode",
                     "" + code);
        
                Location entityLocation =
                    new Location("entity");
        
                entityLocation.setAttribute
                    ("id", result.entity.id);
        
                instLocation.addChild(entityLocation);
        
                Location packageUriLocation =
                    new Location
                    ("contentUri",
                     result.packageUri);
        
                instLocation.addChild(packageUriLocation);
                requestLocation.addChild(instLocation);
                // The body is built for the server registered under the entity's namespace and
                // URL.
                result.xmlBody = RequestBuilder.preminetRequest
                    (requestLocation, Namespace.getServer
                     (result.entity.namespace,
                      result.entity.url),
                     true);
            }

        storeManager.deleteStore
            ("INST");
        
        return result;
    }    

    public final XmlHandler createHandler()
    {
        return new EntityHandler2
            (super.xmlBody);
    }
    
    /**
     * Reads in the same order that writeTo writes: the entity first, then the package URI as UTF.
     */
    public final void readFrom(DataInputStream in)
        throws IOException
    {
        this.entity = Entity.read(in);
        this.packageUri = in.readUTF();  
    }
    
    public final void writeTo(DataOutputStream out)
        throws IOException
    {
        this.entity.write(out);
        out.writeUTF(this.packageUri);
    }

}
