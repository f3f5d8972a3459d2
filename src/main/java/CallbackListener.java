/**
 * Receives a CachedImage through its one onResult callback.
 */
public interface CallbackListener {
	void onResult(CachedImage cachedImage);
}
