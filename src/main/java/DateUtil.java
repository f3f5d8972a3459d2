/*
 * Static helpers that turn an expiry count of minutes into an absolute Date, map a category
 * description to a numeric code by substring, and copy hashtable entries into an array by matching
 * key positions.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class DateUtil {

    /**
     * The text is first parsed as an int, so a value outside int range yields null even though
     * Long.parseLong could read it; a negative value maps to MoshUtil.MAX_DATE. Example: "30"
     * gives now plus 30 * 60 * 1000 = 1,800,000 ms. Null, empty or non-numeric input returns null.
     */
    public static Date parseExpiry(String expiry) {
        Date when;
        try {
            if (expiry != null && !expiry.equals("")) {
                when = null;
                try {
                    if (Integer.parseInt(expiry)<0)
                        when = MoshUtil.MAX_DATE;
                    else
                        (when=new Date()).setTime(when.getTime() + Long.parseLong(expiry) * 1000L*60L);
                }
                catch (NumberFormatException e) {
                    when = null;
                }
            }
            else
                when = null;
        }
        catch (Exception e) {
            when = null;
        }
        return when;
    }

    /**
     * Checks run in the order Folder, Item, Action, so a description containing both, such as
     * "ItemFolder", yields 1.
     */
    public static int categoryOf(String categoryDescription) {
        if (categoryDescription == null)
            return -1;
        if (categoryDescription.indexOf("Folder") > -1)
            return 1;
        if (categoryDescription.indexOf("Item") > -1)
            return 0;
        if (categoryDescription.indexOf("Action") > -1)
            return 3;
        return -1;
    }

    /**
     * Mutates and returns the same values array; entries whose key does not appear in keys from
     * position index onward are skipped.
     */
    public static String[] fillByKeys(Hashtable keyValues, String[] keys, String[] values, int index) {
        String theKey = null;
        String theValue = null;
        Enumeration e = keyValues.keys();
        while (e.hasMoreElements()) {
            theKey = e.nextElement().toString();
            theValue = keyValues.get(theKey).toString();
            values = setIfFound(theKey, theValue, keys, values, index);
        }
        return values;
    }

    /**
     * A linear scan from index; i reaching keys.length means not found, which leaves values
     * untouched. Matches before index are never considered.
     */
    private static String[] setIfFound(String theKey, String theValue, String[] keys, String[] values, int index) {
        int i = index;
        while (i < keys.length && !theKey.equals(keys[i]))
            i++;
        if (i != keys.length)
            values[i] = theValue;
        return values;
    }
}
