/**
 * Collection of optional parameters for a request.
 */
public final class ConnectionOptions {
	public boolean enabled;
	
	/** Timeout applied to the request */
	public int timeout = 900;
	/** Number of retries */
	public int retries = 0;
	
	public String title = null;
	public String description = null;
	
	public ConnectionOptions(boolean enabled, int timeout, int retries, String title, String description) {		
		this.enabled = enabled;
		this.timeout = timeout;
		this.retries = retries;
		this.title = title;
		this.description = description;
	}
}
