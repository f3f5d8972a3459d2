/*
 * Base for a tree of tasks in which a parent waits for its children: each child reports through
 * onResult or onFailure, the parent drops it, and once none remain the parent reports upward with
 * a failed flag that stays set once any child failed. fail reports at once when there are no
 * children or autoCancel detaches them; otherwise it only records the failure.
 */
import java.util.Vector;

public abstract class TaskNode implements ResultListener {

    public ProgressListener context = null;
    public ResultListener parent = null;
    public Vector children = new Vector();
    private boolean failed = false;

    public boolean autoCancel = true;

    public abstract void start();

    public abstract boolean abort();

    public abstract int getPriority();

    public abstract boolean storesData();

    public abstract String toString();

    public final void fail(ActionException2 error) {
        if (this.children.isEmpty()) {
            this.parent.onFailure(error, this);
            return;
        }

        if (this.autoCancel) {
            cancelChildren();
            this.parent.onFailure(error, this);
            return;
        }

        this.failed = true;
    }

    public final synchronized void completeIfDone() {
        if (this.children.isEmpty() && this.parent != null) {
            this.parent.onResult(this, this.failed);
        }
    }

    public final synchronized void addChild(TaskNode child) {
        synchronized (this.children) {
            this.children.addElement(child);
            child.parent = this;
            // The child takes the parent's context as it is now, so context must be set before
            // children are added.
            child.context = this.context;
        }
    }

    public final synchronized void cancelChildren() {
        while (!this.children.isEmpty()) {
            TaskNode child = (TaskNode) this.children.firstElement();
            this.children.removeElement(child);
            child.parent = null;
        }
    }

    public final void onFailure(ActionException2 error, TaskNode source) {
        onResult(source, true);
    }

    public final void onResult(TaskNode node, boolean failed) {
        this.failed |= failed;
        this.children.removeElement(node);
        node.parent = null;
        completeIfDone();
    }
}
