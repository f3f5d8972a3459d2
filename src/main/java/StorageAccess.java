/**
 *
 * Access to the platform: installed MIDlets, files and the expiry of content.
 *
 */
public interface StorageAccess {
	/**
	 * Determines whether the MIDlet named by this key is installed, in its version or a newer one.
	 */
	public boolean isInstalled(String key);

	public int launchMidlet(String key);

	/**
	 * Determines whether a file exists at the path given by this key.
	 */
	public boolean fileExists(String key);
	public void handleContent(String key);

	/**
	 * SecurityException is unchecked but declared, so callers should be ready for it.
	 */
	public boolean isExpired(long lastSessionTime) throws SecurityException;
}
