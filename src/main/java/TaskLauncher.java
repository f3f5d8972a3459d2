/**
 * Runs one of the operations of a <code>PageController</code> in its own thread.
 */
public final class TaskLauncher implements Runnable {
	private PageController target;// an instance on which the actual action will be performed

	private int mode; // selects the operation performed in run()

	private int loadIndex = 0;

	private int selectIndex = 0;
	/**
	 * Private so that instances come only from the static start methods, each of which runs the
	 * operation on a new thread.
	 */
	private TaskLauncher(PageController target, int mode) {
		this.target = target;
		this.mode = mode;
	}

	public static void startCheck(PageController target) {
		TaskLauncher launcher = new TaskLauncher(target, 0);
		// Returns at once without waiting; the operation runs later on the new thread.
		new Thread(launcher).start();
	}

	public static void startRefresh(PageController target) {
		TaskLauncher launcher = new TaskLauncher(target, 1);
		new Thread(launcher).start();
	}

	public static void startLoad(PageController target, int index) {
		TaskLauncher launcher = new TaskLauncher(target, 2);
		launcher.loadIndex = index;
		new Thread(launcher).start();
	}

	public static void startSelect(PageController target, int index) {
		TaskLauncher launcher = new TaskLauncher(target, 3);
		// startLoad stores its index in loadIndex and this method in selectIndex; run reads only the
		// field that belongs to its mode.
		launcher.selectIndex = index;
		new Thread(launcher).start();
	}

	public final void run() {
		// Mode 0 checks, 1 refreshes, 2 loads, 3 selects; any other value does nothing.
		switch (mode) {
			case 0: {
				PromptMessage message;
				// a pending message that the bus does not accept is reported as an error
				if ((message = target.state.pendingMessage) != null
						&& !MessageBus.getInstance().deliver(message)) {
					target.messageRefused();
					// messageDelivered is skipped when the bus refuses the pending message.
					return;
				}
				target.messageDelivered();
				return;
			}
			case 1:
				target.refreshAfterUpdate();
				return;
			case 2:
				target.openEntry(loadIndex);
				return;
			case 3:
				target.jumpTo(selectIndex);
				break;
			default:
				break;
		}
	}
}
