/*
 * Checks that ActionException2.getMessage turns each error code, and for some codes its detail,
 * into the expected user text, comparing against Strings entries or fixed literals.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** ActionException2: the text shown for each error code family. */
class ActionException2Test {

    /**
     * Builds an exception with the given code and detail, a loopback server address and no
     * message, and returns its text.
     */
    private static String text(int code, String detail) {
        return new ActionException2(code, "http://127.0.0.1:1/content", detail, null).getMessage();
    }

    @Test
    void fixedCodesHaveTheirOwnTexts() {
        // Each pair is a code and the Strings id whose text it must show; the detail is passed but
        // must not change the result.
        int[][] table = { { -115, 237 }, { -112, 359 }, { -108, 331 }, { -104, 358 }, { -102, 357 }, { -101, 360 },
            { -43, 434 }, { -41, 433 }, { -40, 432 }, { -35, 407 }, { -33, 251 }, { -32, 152 }, { -31, 151 },
            { -30, 150 }, { -25, 201 }, { -24, 224 }, { -23, 86 }, { -22, 240 }, { -21, 76 }, { -20, 106 },
            { -19, 107 }, { -18, 108 }, { -17, 121 }, { -16, 123 }, { -15, 122 }, { -14, 145 }, { -13, 142 },
            { -12, 143 }, { -10, 120 }, { -9, 361 }, { -8, 228 }, { -7, 227 }, { -6, 226 }, { -5, 223 }, { -2, 222 } };
        for (int i = 0; i < table.length; i++) {
            assertEquals(Strings.get(table[i][1]), text(table[i][0], "ignored"), "code " + table[i][0]);
        }
        assertEquals("error", text(-1, null));
        assertEquals("", text(-11, "ignored"));
    }

    @Test
    void httpStatusesOfMinusThree() {
        // For code -3 the detail is an HTTP status; each listed status maps to its own Strings id.
        String[][] table = { { "400", "230" }, { "401", "231" }, { "402", "181" }, { "404", "232" }, { "406", "233" },
            { "408", "234" }, { "416", "235" }, { "500", "236" }, { "503", "237" } };
        for (int i = 0; i < table.length; i++) {
            assertEquals(Strings.get(Integer.parseInt(table[i][1])), text(-3, table[i][0]), table[i][0]);
        }
        assertEquals("protocol", text(-3, null));
    }

    @Test
    void unknownStatusFillsThePlaceholderOfString229() {
        assertEquals("Server error 418.", text(-3, "418"));
    }

    @Test
    void detailIsShownForMinus106AndUnknownCodes() {
        // A non-empty detail is shown as it is; an empty one falls back to text 334.
        assertEquals("Quota", text(-106, "Quota"));
        assertEquals(Strings.get(334), text(-106, ""));
        assertEquals("SERVER-DETAIL", text(7, "SERVER-DETAIL"));
        // A null detail on an unknown code comes out as the word "null".
        assertEquals("null", text(7, null));
    }

    @Test
    void givenMessageIsShownInsteadOfTheCodeText() {
        assertEquals("Player busy", new ActionException2(-20, null, null, "Player busy").getMessage());
    }
}
