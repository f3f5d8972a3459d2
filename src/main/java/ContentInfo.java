import java.util.Hashtable;
import java.util.Vector;

/**
 * A hashtable based data-structure used to store content info
 */
public final class ContentInfo {
	/** An array of field definitions */
    public Vector fields;

	/** The keys within a <i>content_info</i> record */
    private String[] fieldNames = new String[]{
    		"key",
    		"value",
    		"name",
    		"break"
    };
    
	/** The values within a <i>content_info</i> record */
    private String[] values = new String[fieldNames.length];

    /**
     * Create an instance initialized with the specificed <code>Hashtable</code>.
     * @param content the key-value pairs
     */
    public ContentInfo(Hashtable/*<String, String>*/ content) {
        // Add the default state
        values[3] = "false";
        // The loop also overwrites the "false" default, so a table without "break" leaves that
        // slot null; isBreak still returns false. A null table throws NullPointerException.
        for (int count = 0; count < fieldNames.length; count++) {
            values[count] = (String)content.get(fieldNames[count]);
        }
    }

    /**
     * Return whether the content info record's break flag is set to true
     * 
     * @return a boolean indicating whether the break flag is "true"
     */
    public final boolean isBreak() {
        // Only the exact string "true" counts; null or "TRUE" give false.
        return "true".equals(values[3]);
    }

    /**
     * Return the content info record's value
     * 
     * @return the <code>String</code> object corresponding to this value
     */
    public final String getValue() {
        return values[1];
    }

    /**
     * Return the content info record's name
     * 
     * @return the <code>String</code> object corresponding to this name
     */
    public final String getName() {
        // Never returns null, unlike getValue.
        if (values[2] == null){
            return "";
        }
        return values[2];
    }

    /**
     * Add a field definition to the list of this record
     * 
     * @param field the <code>FieldDefinitions</code> to be added
     */
    public final void addField(FieldDefinitions field) {
    	// Created on first use, so fields stays null until then.
    	if (fields == null)
    		fields = new Vector(3);
    	fields.addElement(field);
    }
}
