/**
 * A store action run as a task.
 *
 */
public final class PendingAction extends TaskNode {
	public short kind;

	/**
	 * Creates a new PendingAction object.
	 *
	 * @param operation The operation code, from 0 to 2
	 */
	public PendingAction(short operation, ResultListener parent,
			ProgressListener listener) {

		// Only codes 0 to 2 are accepted.
		if (operation < 0 || operation > 2)
			throw new IllegalArgumentException();

		this.kind = operation;
		this.parent = parent;
		this.context = listener;
	}

	/**
	 * Performs this action.
	 */
	public final void start() {
		// A null result means the purge succeeded.
		ActionException2 e =
			StoreManager.getInstance().purgeStores(context);

		if (e == null) {
			completeIfDone();
		} else {
			fail(e);
		}
	}

	public final String toString() { return ""; }

	public final boolean abort() {
		// Every abort asks the store manager to stop, and this task never reports itself
		// aborted.
		StoreManager.getInstance().requestStop();
		return false;
	}

	public final boolean storesData() { return false; }
	public final int getPriority() { return 0; }

}
