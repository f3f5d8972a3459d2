/**
 * Collection of optional parameters for a request.
 */
public final class ConnectionOptions {
	public boolean enabled;
	
	/** Status sent in the installation report */
	public int statusCode = 900;
	/** Result code: negative for an error */
	public int resultCode = 0;
	
	public String title = null;
	public String description = null;
	
	public ConnectionOptions(boolean enabled, int statusCode, int resultCode, String title, String description) {		
		this.enabled = enabled;
		this.statusCode = statusCode;
		this.resultCode = resultCode;
		this.title = title;
		this.description = description;
	}
}
