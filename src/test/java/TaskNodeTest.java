/*
 * Unit tests of TaskNode's completion rules, with a parent that logs each call. The constructor
 * builds node n with children a and b before each test. A child that completes or fails moves n
 * toward its report, and the log shows what n passed on: its name and either the flag or the error
 * code.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** TaskNode: a node reports once all its children are gone; failures count as completions with the flag set. */
class TaskNodeTest {

    /** Records what a parent hears. */
    static final class Parent implements ResultListener {
        StringBuffer log = new StringBuffer();

        /**
         * Each call appends one entry ending in a space, so a repeated report would show as a
         * second entry.
         */
        public void onResult(TaskNode node, boolean flag) {
            log.append("result:").append(node).append(':').append(flag).append(' ');
        }

        public void onFailure(ActionException2 e, TaskNode node) {
            log.append("failure:").append(node).append(':').append(e.errorCode).append(' ');
        }
    }

    static final class Node extends TaskNode {
        final String name;

        Node(String name) {
            this.name = name;
        }

        public void start() { }

        public boolean abort() { return true; }

        public int getPriority() { return 0; }

        public boolean storesData() { return false; }

        public String toString() { return name; }
    }

    private final Parent parent = new Parent();
    private final Node node = new Node("n");
    private final Node a = new Node("a");
    private final Node b = new Node("b");

    TaskNodeTest() {
        node.parent = parent;
        node.addChild(a);
        node.addChild(b);
    }

    @Test
    void reportsOnlyWhenTheLastChildHasCompleted() {
        a.completeIfDone();
        assertEquals("", parent.log.toString());
        b.completeIfDone();
        // n reports only after b also completes, with flag false because no child failed.
        assertEquals("result:n:false ", parent.log.toString());
    }

    @Test
    void childFailureCountsAsCompletionWithFlag() {
        // a's failure counts as a completion: once b completes, n reports a result with flag true,
        // not a failure.
        a.fail(new ActionException2(-2));
        assertEquals("", parent.log.toString());
        b.completeIfDone();
        assertEquals("result:n:true ", parent.log.toString());
    }

    @Test
    void failWithoutChildrenGoesToParentAtOnce() {
        Node leaf = new Node("leaf");
        leaf.parent = parent;
        leaf.fail(new ActionException2(-32));
        assertEquals("failure:leaf:-32 ", parent.log.toString());
    }

    @Test
    void failWithAutoCancelDetachesChildren() {
        // With autoCancel as constructed, failing n reports at once and detaches a and b. b
        // completing afterwards reaches nothing, so the log stays the same.
        node.fail(new ActionException2(-2));
        assertEquals("failure:n:-2 ", parent.log.toString());
        assertEquals(0, node.children.size());
        assertNull(a.parent);
        b.completeIfDone();
        assertEquals("failure:n:-2 ", parent.log.toString());
    }

    @Test
    void failWithoutAutoCancelWaitsForChildren() {
        // Without autoCancel, the failure waits for both children and then arrives as a result
        // with flag true.
        node.autoCancel = false;
        node.fail(new ActionException2(-2));
        a.completeIfDone();
        assertEquals("", parent.log.toString());
        b.completeIfDone();
        assertEquals("result:n:true ", parent.log.toString());
    }
}
