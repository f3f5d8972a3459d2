/**
 *
 * Access to stored settings.
 *
 */
public interface StorageAccess {
	/**
	 * Determines whether or not the setting represented by this key is set.
	 */
	public boolean isSet(String key);

	public int getIndex(String key);

	/**
	 * Determines whether the setting represented by this key is enabled.
	 */
	public boolean isEnabled(String key);
	public void clearKey(String key);

	/**
	 * SecurityException is unchecked but declared, so callers should be ready for it.
	 */
	public boolean isExpired(long lastSessionTime) throws SecurityException;
}
