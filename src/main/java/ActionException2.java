/**
 * Exception during core action. Holds an error code and an optional string message explaining the error.
 */
public final class ActionException2 extends Exception {
	/**
	 * Returns the field set in initWithDetails, not the text held by Exception, because no
	 * constructor passes a message to the superclass. The field is public, so later assignments
	 * change what this returns.
	 */
	public final String getMessage() {
		return message;
	}

	/**
	 * Error code.
	 */
	public int errorCode;

	/**
	 * URL related to the error.
	 */
	public String url;

	/**
	 * Details about the error condition.
	 */
	private String errorDetail;
	
	/**
	 * Text to display as error details.
	 */
	public String message;
	
	/**
	 * Only the code is known here, so url and detail stay null and the message always comes from
	 * getErrorText with a null detail.
	 */
	public ActionException2(final int code) {
		initWithCode(code);
	}
	
	/**
	 * A non-null message is kept as given. Otherwise the text is derived from code and detail,
	 * e.g. code -106 with detail "disk full" yields "disk full".
	 */
	public ActionException2(final int code, final String url, final String detail, final String message) {
		initWithDetails(code, url, detail,  message);
	}
	
	private void initWithCode(final int code) {		
		initWithDetails(code, null, null, null);		
	}
	
	private void initWithDetails(final int code, final String url, final String detail, final String message) {
		errorCode = code;
		this.url = url;
		this.errorDetail = detail;		
		// Only null triggers the lookup; an empty message string is kept as is.
		this.message = message != null ? message : getErrorText(this.errorCode, this.errorDetail);		
	}
	
	/**
	 * Maps an error code to display text, mostly through Strings.get. Only code -106, code -3 and
	 * codes without a case read errorDetail.
	 */
	public static String getErrorText(int errorCode, String errorDetail) {
		switch (errorCode) {
		case -115:
			return Strings.get(237);
		case -112:
			return Strings.get(359);
		case -108:
			return Strings.get(331);
		case -106:
			// A null or empty detail falls back to the generic string for this code.
			if (errorDetail != null && !"".equals(errorDetail)) { //$NON-NLS-1$
				return errorDetail;
			} else {
				return Strings.get(334);
			}
		case -104:
			return Strings.get(358);
		case -102:
			return Strings.get(357);
		case -101:
			return Strings.get(360);
		case -43:
			return Strings.get(434);
		case -41:
			return Strings.get(433);
		case -40:
			return Strings.get(432);
		case -35:
			return Strings.get(407);
		case -33:
			return Strings.get(251);
		case -32:
			return Strings.get(152);
		case -31:
			return Strings.get(151);
		case -30:
			return Strings.get(150);
		case -25:
			return Strings.get(201);
		case -24:
			return Strings.get(224);
		case -23:
			return Strings.get(86);
		case -22:
			return Strings.get(240);
		case -21:
			return Strings.get(76);
		case -20:
			return Strings.get(106);
		case -19:
			return Strings.get(107);
		case -18:
			return Strings.get(108);
		case -17:
			return Strings.get(121);
		case -16:
			return Strings.get(123);
		case -15:
			return Strings.get(122);
		case -14:
			return Strings.get(145);
		case -13:
			return Strings.get(142);
		case -12:
			return Strings.get(143);
		case -11:
			return ""; //$NON-NLS-1$
		case -10:
			return Strings.get(120);
		case -9:
			return Strings.get(361);
		case -8:
			return Strings.get(228);
		case -7:
			return Strings.get(227);
		case -6:
			return Strings.get(226);
		case -5:
			return Strings.get(223);
		case -3:
			// HTTP status code in the detail
			if (errorDetail == null) {
				// With no status in the detail, a fixed text is returned instead of a lookup.
				return "protocol"; //$NON-NLS-1$
			}
			if (errorDetail.equals("400")) { //$NON-NLS-1$
				return Strings.get(230);
			}
			if (errorDetail.equals("401")) { //$NON-NLS-1$
				return Strings.get(231);
			}
			if (errorDetail.equals("402")) { //$NON-NLS-1$
				return Strings.get(181);
			}
			if (errorDetail.equals("404")) { //$NON-NLS-1$
				return Strings.get(232);
			}
			if (errorDetail.equals("406")) { //$NON-NLS-1$
				return Strings.get(233);
			}
			if (errorDetail.equals("408")) { //$NON-NLS-1$
				return Strings.get(234);
			}
			if (errorDetail.equals("416")) { //$NON-NLS-1$
				return Strings.get(235);
			}
			if (errorDetail.equals("500")) { //$NON-NLS-1$
				return Strings.get(236);
			}
			if (errorDetail.equals("503")) { //$NON-NLS-1$
				return Strings.get(237);
			}
			// A status not listed above, such as "403", becomes the single argument of format 229.
			return Strings.format(229, new String[] { errorDetail });
		case -2:
			return Strings.get(222);
		case -1:
			return "error"; //$NON-NLS-1$
		default:
			// Codes without a case return the detail itself; string concatenation turns a null
			// detail into "null".
			return "" + errorDetail;
		}
	}
}
