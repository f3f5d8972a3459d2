/**
 * Label names used in SMS command parameters and the string ids of their localized texts.
 * NAMES and LABEL_IDS are parallel arrays.
 */
public final class FieldLabels {
    public static final String[] NAMES = {
        "Phone number", "Message", "Name", "E-mail", "Code", "Amount"
    };

    public static final int[] LABEL_IDS = {
        900, 901, 902, 903, 904, 905
    };
}
