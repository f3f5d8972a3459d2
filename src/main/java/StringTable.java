/*
 * Holds twelve indexed strings and a vector of StringList entries; setString ignores index 0 and
 * any index outside 1 to 11, while setStrings starts writing at index 0.
 */
import java.util.Vector;

public final class StringTable
{
  public String[] strings;
  public Vector entries;

  public StringTable()
  {
    strings = new String[12];
    entries = new Vector();
  }

  public final String getString(byte index)
  {
    return strings[index];
  }

  public final void addItem(StringList list)
  {
    entries.addElement(list);
  }
  
  public final void setString(byte index, String value)
  {
    if ((index <= 0)||(index >= 12)) return;
    
    strings[index] = value;
  }
  
  public final void setStrings(String values[])
  {
    for (int i = 0; i < values.length; i++) {
      strings[i] = values[i];
    }
  }
}
