/*
 * Holds one scheduled item: its name, size and ratio limits, expiry and last run, a cached field
 * table with its own validity date, and the ServerConfig whose profile supplies its entity,
 * catalog and upgrades. getState combines the catalog delivery mode, the disabled flag, the expiry
 * and the remaining size or ratio into 2, 0 or -1, and markSeen sets the values that make it -1.
 * readFrom and writeTo store the item in a fixed field order, and source and entity are not part
 * of that stream. Equality and hashing use the name together with the source URL and session id.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public final class ScheduledItem implements BinarySerializable
{
    public String name = "";
    public String description = "";
    public ServerConfig source;
    /**
     * -1 means unset; setMaxSize accepts only positive values.
     */
    private int maxSize = -1;
    private double maxRatio = -1;
    /**
     * -1 means no size was given; 0 makes getState return -1.
     */
    public int size = -1;
    public double ratio = -1;
    public Date expiryDate;
    private String category = "";
    /**
     * When set, getFields drops the fields once this date has passed.
     */
    private Date validUntil = null;
    private StringTable fields;
    /**
     * An empty value makes getDisplayName fall back to name.
     */
    private String displayName = "";
    private Entity entity;
    public boolean disabled = false;
    public Date lastRun = null;

    public ScheduledItem(String name, ServerConfig source)
    {
        this.name = name;
        this.displayName = name;
        this.source = source;
    }    
    
    /**
     * Returns an empty string when there is no source.
     */
    public final String getSourceName ()
    {
        if (this.source != null)
            {
                return this.source.url;
            }
        else
            {
                return "";
            }
    }

    /**
     * The source profile's entity takes precedence over the item's own entity field.
     */
    public final Entity getEntity()
    {
        Entity profileEntity = null;
        
        if ((this.source != null) && (this.source.getProfile() != null))
            {
                profileEntity = this.source.getProfile().entity;
            }
        
        if (profileEntity != null)
            {
                return profileEntity;
            }
        
        return this.entity;
    }
    
    /**
     * A null input clears lastRun.
     */
    public final void setLastRun(String dateString)
    {
        this.lastRun = ((dateString == null)) ? null :
            MoshUtil.parseDate(dateString);
    }

    public final String getDisplayName()
    {
        if (this.displayName.equals(""))
            {
                return this.name;
            }
        
        return this.displayName;
    }

    /**
     * True when the source profile has an upgrade item whose URL equals displayName. False when
     * there is no source or no profile.
     */
    public final boolean hasUpgrade()
    {
        if (this.source != null)
            {
                Channel profile;
                if ((profile =
                     this.source.getProfile()) != null)
                    {
                        Vector upgrades =
                            profile.findByType
                            ("upgrade");
                
                        int count = upgrades.size();
                        
                        for (int i = 0; i < count; i++)
                            {
                                ItemData upgrade;
                                if (((upgrade =
                                      (ItemData) upgrades.elementAt(i)).getUrl() != null) &&
                                    (upgrade.getUrl().equals(this.displayName)))
                                    {
                                        return true;
                                    }
                            }
                    }
            }
        
        return false;
    }

    /**
     * A null validUntil keeps any earlier validity date for the fields.
     */
    public final void setFields(StringTable fields, String validUntil)
    {
        this.fields = fields;
        
        if (validUntil != null)
            {
                this.validUntil = DateUtil.parseExpiry(validUntil);
            }
    }

    /**
     * Without validUntil the fields never expire. Once the current time passes validUntil, the
     * fields are cleared and null is returned from then on.
     */
    public final StringTable getFields()
    {
        if (this.validUntil == null)
            {
                return this.fields;
            }
        
        if ((new Date()).getTime() >
            this.validUntil.getTime())
            {
                this.fields = null;
            }
        else
            {
                return this.fields;
            }
        
        return null;
    }    

    /**
     * The source and its profile must be non-null, because the profile is saved without a check.
     * The message is shown only when a ScreenManager instance exists.
     */
    public final void disable()
    {
        this.fields = null;
        this.disabled = true;

        Dialog message =
            Dialog.createMessage
            (Strings.get(411));
 
        
        if (ScreenManager.getInstance() != null)
            {
                ScreenManager.getInstance().show
                    (message);
            }
        
        this.source.getProfile().save();
    }    
    
    public final void setMaxSize(int maxSize)
    {
        if (maxSize > 0)
            {
                this.maxSize = maxSize;
            }
    }

    public final void setMaxRatio(double maxRatio)
    {
        if (maxRatio > 0)
            {
                this.maxRatio = maxRatio;
            }
    }    
   
    public final void setCategory(String category)
    {
        if (category != null)
            {
                this.category = category;
            }
    }

    public final void setExpiry(String expiryString)
    {
        this.expiryDate = DateUtil.parseExpiry
            (expiryString);
    }

    private Catalog getSourceAttribute()
    {
        if ((this.source != null) &&
            
        (this.source.getProfile() != null))
            {
                return this.source.getProfile().catalog;
            }
        
        return null;
    }    
    
    /**
     * Checks run in order. Automatic continuous delivery on an enabled item gives 2 before any
     * limit is looked at. No expiry with size and ratio both -1 gives -1, a past expiry gives -1,
     * and a size or ratio of 0 gives -1. Anything else gives 0; for example, size 5, ratio -1 and
     * an expiry tomorrow give 0, and after markSeen the same item gives -1.
     */
    public final int getState()
    {
         
        Date currentDate = new Date();
        Catalog catalog = null;
        if (((catalog = getSourceAttribute()) != null) &&
            (catalog.deliveryMode.equals("automaticContinous"))
            && (this.disabled == false))
            {
                return 2;
            }
        else if ((this.expiryDate == null)
                &&
            (this.size == -1)
                &&
            (this.ratio == -1))
            {
                return -1;
            }
        else if ((this.expiryDate != null) &&
                 (currentDate.getTime() >
                  this.expiryDate.getTime()))
            {
                return -1;
            }
        else if ((this.size == 0) ||
                 (this.ratio == 0))
            {
                return -1;
            }
        else
            {
                 
                return 0;
            }

    }
        
    /**
     * Sets size and ratio to 0 and the expiry to now, so getState returns -1 unless the automatic
     * continuous branch applies.
     */
    public final void markSeen()
    {
        this.size = 0;
        this.ratio = 0;
        this.expiryDate = new Date();
    }

    public final void saveSource()
    {
        if ((this.source != null) && (this.source.getProfile() != null))
            {
                this.source.getProfile().save();
            }
    }

    /**
     * Looks the item up by name in the source profile; returns null when there is no source or no
     * profile.
     */
    public final ItemData findUpgrade()
    {
        if ((this.source != null) && (this.source.getProfile() != null))
            {                
                return this.source.getProfile().findItem(this.name);
            }
        
        return null;
    }
    
    /**
     * Equal only when the names match and both sources are non-null with equal URL and session id.
     * An item without a source equals nothing, not even itself.
     */
    public final boolean equals(Object object)
    {
        if (object == null)
            {
                return false;
            }
        
        if (!(object instanceof ScheduledItem))
            {
                return false;
            }

        ScheduledItem ref = (ScheduledItem) object;
        
        if (ref.name.equals(this.name))
            {
                if (this.source == null)
                    {
                        return false;
                    }

                ServerConfig refSource = ref.source;
                
                if ((refSource != null) &&
                    (this.source.url.equals(refSource.url)) &&
                    (this.source.sessionId.equals(refSource.sessionId)))
                    {
                        return true;
                    }
            }
        
        return false;
    }

    /**
     * Sums the hashes of the name, source URL and session id, using empty strings when there is no
     * source, so items that are equal under equals hash alike.
     */
    public final int hashCode()
    {
        String url = "";
        String sessionId = "";
        
        if (this.source != null)               
            {
                url = this.source.url;
                sessionId = this.source.sessionId;
            }
        
        return this.name.hashCode() +
            url.hashCode() +
            sessionId.hashCode();
    }
    
    /**
     * Must read in exactly the order writeTo uses. expiryDate is cleared first and set again from
     * the stream later, and fields are rebuilt only when the key count is not -1.
     */
    public final void readFrom(DataInputStream dataInputStream)
        throws IOException
    {
        this.name = dataInputStream.readUTF();
        this.size = dataInputStream.readInt();
        this.expiryDate = null;        
        this.category = dataInputStream.readUTF();        
        this.maxSize = dataInputStream.readInt();
        this.displayName = dataInputStream.readUTF();
        
        this.description = dataInputStream.readUTF();
        this.disabled = dataInputStream.readBoolean();
        this.maxRatio = dataInputStream.readDouble();
        this.ratio = dataInputStream.readDouble();
        
        int stringLength = 0;
        if ((stringLength = dataInputStream.readInt()) > -1)
            {
                String[] keys = new String[stringLength];
                
                for (int i = 0; i < keys.length; i++)
                    {
                        keys[i] = dataInputStream.readUTF();
                    }

                StringList entry = new StringList();
                // The values array only supplies the count. Each value goes into the entry under
                // its index as a byte key, which Byte.parseByte accepts only up to 127.
                String[] values = new String[dataInputStream.readInt()];
                
                for (int i = 0; i < values.length; i++)
                    {
                        entry.setValue
                            (Byte.parseByte(Integer.toString(i)),
                             dataInputStream.readUTF());
                    }

                this.fields = new StringTable();
                
                this.fields.setStrings(keys);
                this.fields.addItem(entry);
            }

        long time;
        
        // -1 marks a null date for the expiry, the validity and the last run alike.
        if ((time = dataInputStream.readLong()) != -1)
            {
                this.expiryDate = new Date(time);
            }

        if ((time = dataInputStream.readLong()) != -1)
            {
                this.validUntil = new Date(time);
            }
        
        if ((time = dataInputStream.readLong()) != -1)
            {
                this.lastRun = new Date(time);
            }        
    }
    
    /**
     * Writes the key strings and only the first entry of the field table, writing null strings as
     * empty strings, so nulls read back as empty. A null table is written as a key count of -1.
     */
    public final void writeTo(DataOutputStream dataOutputStream)
        throws IOException
    {
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeInt(this.size);
        dataOutputStream.writeUTF(this.category);
        dataOutputStream.writeInt(this.maxSize);
        dataOutputStream.writeUTF(this.displayName);        
        dataOutputStream.writeUTF(this.description);
        dataOutputStream.writeBoolean(this.disabled);
        dataOutputStream.writeDouble(this.maxRatio);
        dataOutputStream.writeDouble(this.ratio);
        
        if (this.fields == null)
            {
                dataOutputStream.writeInt(-1);
            }
        else
            {
                String[] lookups = this.fields.strings;                
                dataOutputStream.writeInt(lookups.length);
                
                for (int i = 0; i < lookups.length; i++)
                    {
                        dataOutputStream.writeUTF
                            (((lookups[i] == null)) ? "" : lookups[i]);
                    }
                
                StringList entry = (StringList) this.fields.entries.elementAt(0);
                
                String[] value = entry.values;
                
                dataOutputStream.writeInt
                    (value.length);
                
                for (int i = 0; i < value.length; i++)
                    {
                        dataOutputStream.writeUTF
                            (((value[i] == null)) ? "" : value[i]);
                    }
            }

        dataOutputStream.writeLong
            (this.expiryDate == null ? -1 :
             this.expiryDate.getTime());

        dataOutputStream.writeLong
            (this.validUntil == null ? -1 :
             this.validUntil.getTime());

        dataOutputStream.writeLong
            (this.lastRun == null ? -1 :
             this.lastRun.getTime());
    }
}
