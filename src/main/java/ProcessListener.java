/**
 * Receives the progress and the outcome of a process.
 *
 */
public interface ProcessListener {

	/**
	 * The interface sets no order between these callbacks.
	 */
	public void onFailure(ActionException2 e);
	public void onComplete();
	public void onData(StringTable data);
	public void onProgress(PurchaseRecord record, int mode);

}
