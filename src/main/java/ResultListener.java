/**
 * Callback for a task node: the outcome with a flag set when a task below it failed, or the
 * exception that ended it.
 */
public interface ResultListener {
	public void onResult(TaskNode node, boolean failed);
        public void onFailure(ActionException2 ex,TaskNode node);
}
