/**
 * Callback for a task node: the outcome with a success flag, or the exception that ended it.
 */
public interface ResultListener {
	public void onResult(TaskNode node, boolean success);
        public void onFailure(ActionException2 ex,TaskNode node);
}
