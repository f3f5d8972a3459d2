/*
 * Drives the RequestDispatcher singleton with Task objects that log their names to a shared buffer
 * when they start. Each test first parks the worker inside a blocking task held by a latch. It
 * then queues the tasks under test while none can run, opens the latch and reads the start order
 * that follows. The tests run in a fixed order because they share the dispatcher, and the last one
 * shuts it down.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** RequestDispatcher: one worker, priority order by getPriority, children drained after their parent. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RequestDispatcherTest {

    /**
     * This is a StringBuffer, so the worker's appends and the test thread's reads can interleave.
     * Task also locks it so that a name and its trailing space are appended together.
     */
    static final StringBuffer started = new StringBuffer();
    /**
     * Each run replaces this with a latch counting the blocker plus the expected starts. Every
     * Task counts it down when its start ends.
     */
    static CountDownLatch done = new CountDownLatch(0);

    /** A task that logs its start; the blocker holds the worker until released. */
    static class Task extends TaskNode {
        final String name;
        final int priority;
        final CountDownLatch gate;
        /**
         * Counts abort calls so the tests can check that remove and shutdown abort a queued task
         * exactly once.
         */
        int abortCalls;

        Task(String name, int priority, CountDownLatch gate) {
            this.name = name;
            this.priority = priority;
            this.gate = gate;
        }

        public void start() {
            synchronized (started) {
                started.append(name).append(' ');
            }
            try {
                // Only the blocker has a gate. The 10-second limit stops a failed test from
                // holding the worker forever.
                if (gate != null) {
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
            }
            done.countDown();
        }

        public boolean abort() {
            abortCalls++;
            return true;
        }

        /**
         * The dispatcher starts queued tasks by this value, lower first, as the first test shows.
         */
        public int getPriority() { return priority; }

        public boolean storesData() { return false; }

        public String toString() { return name; }
    }

    private final RequestDispatcher dispatcher = RequestDispatcher.getInstance();

    /** Holds the worker in a blocker, queues the tasks, lets go; returns the start order after the blocker. */
    private String run(Task[] tasks, int starts, Runnable whileHeld) throws Exception {
        // Clears the log so that the substring call below can strip the blocker's entry at the
        // front.
        started.setLength(0);
        CountDownLatch gate = new CountDownLatch(1);
        // Counts one for the blocker plus the tasks expected to start. A removed task must not be
        // counted.
        done = new CountDownLatch(1 + starts);
        dispatcher.enqueue(new Task("block", 0, gate));
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds for the worker to be inside the blocker. That way every task below
        // is queued before any can start, and the order depends only on the dispatcher.
        while (started.indexOf("block") < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        for (int i = 0; i < tasks.length; i++) {
            assertTrue(dispatcher.enqueue(tasks[i]));
        }
        if (whileHeld != null) {
            // Runs while the worker is still held, for example to remove a queued task.
            whileHeld.run();
        }
        gate.countDown();
        // Waits at most 2 seconds. On timeout the partial log is returned, and the assertion shows
        // what did start.
        done.await(2, TimeUnit.SECONDS);
        return started.toString().substring("block ".length()).trim();
    }

    @Test
    @Order(1)
    void lowerProgressFirstAndTiesKeepArrivalOrder() throws Exception {
        // Priorities 5, 3, 1, 3, 3 arriving in that order start as c1, then the three priority-3
        // tasks in arrival order (b3 d3 e3), then a5.
        String order = run(new Task[] { new Task("a5", 5, null), new Task("b3", 3, null), new Task("c1", 1, null),
            new Task("d3", 3, null), new Task("e3", 3, null) }, 5, null);
        assertEquals("c1 b3 d3 e3 a5", order);
    }

    @Test
    @Order(2)
    void childrenRunAfterTheirParentBeforeTheNextTask() throws Exception {
        // The children have priority 9, worse than q's 1, yet they start right after p. Four
        // starts are expected: p, c1, c2, q.
        Task parent = new Task("p", 1, null);
        parent.addChild(new Task("c1", 9, null));
        parent.addChild(new Task("c2", 9, null));
        assertEquals("p c1 c2 q", run(new Task[] { parent, new Task("q", 1, null) }, 4, null));
    }

    @Test
    @Order(3)
    void removedTaskNeverStartsAndNullOrAbsentAreHarmless() throws Exception {
        // remove returns false for null, but true for a task that was never queued.
        assertFalse(dispatcher.remove(null));
        assertTrue(dispatcher.remove(new Task("absent", 1, null)));
        final Task x = new Task("x", 1, null);
        // Only y is counted, since x is removed while the worker is held. x must also record
        // exactly one abort call.
        String order = run(new Task[] { x, new Task("y", 2, null) }, 1, new Runnable() {
            public void run() { assertTrue(dispatcher.remove(x)); }
        });
        assertEquals("y", order);
        assertEquals(1, x.abortCalls);
    }

    @Test
    @Order(4)
    void childrenClearedBetweenTheCheckAndTheTakeLeaveTheWorkerRunning() throws Exception {
        final Task parent = new Task("p", 1, null);
        // another thread removes the parent just after the worker has found a child waiting
        parent.children = new java.util.Vector() {
            boolean once = true;
            public boolean isEmpty() {
                boolean empty = super.isEmpty();
                if (!empty && once) {
                    once = false;
                    Thread other = new Thread() {
                        public void run() { dispatcher.remove(parent); }
                    };
                    other.start();
                    try {
                        // Joining makes the removal finish before isEmpty reports non-empty to the
                        // worker.
                        other.join();
                    } catch (InterruptedException e) {
                    }
                }
                return empty;
            }
        };
        parent.addChild(new Task("c", 9, null));
        // The child c never starts, so the only starts are p and next.
        assertEquals("p next", run(new Task[] { parent, new Task("next", 1, null) }, 2, null));
    }

    @Test
    @Order(5)
    void enqueueAfterShutdownIsRefused() throws Exception {
        // This test shuts down the shared dispatcher, so it must run last.
        started.setLength(0);
        CountDownLatch gate = new CountDownLatch(1);
        dispatcher.enqueue(new Task("block", 0, gate));
        Task queued = new Task("queued", 1, null);
        dispatcher.enqueue(queued);
        // Gives the worker time to enter the blocker, so that queued is still waiting when
        // shutdown is called.
        Thread.sleep(100);
        dispatcher.shutdown();
        // shutdown aborts the still-queued task once.
        assertEquals(1, queued.abortCalls);
        gate.countDown();
        Task late = new Task("late", 1, null);
        // After shutdown, enqueue returns false and the task never runs, even once the blocker has
        // been released.
        assertFalse(dispatcher.enqueue(late));
        Thread.sleep(200);
        assertTrue(started.indexOf("late") < 0, started.toString());
    }
}
