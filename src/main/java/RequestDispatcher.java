/*
 * Runs one background worker that executes queued tasks in priority order. enqueue inserts a task
 * behind every task whose priority value is equal or lower and wakes the worker; the worker takes
 * the head task, starts it, then hands out that task's children one per pass before it returns to
 * the queue. remove and cancelAll abort tasks, and shutdown ends the loop. A shared static
 * HttpConnection is opened and closed apart from the queue.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestDispatcher implements Runnable
{
    /**
     * Top-level tasks sorted by ascending getPriority value; also the monitor the worker waits on.
     */
    private Vector requests = new Vector();
    /**
     * Children of the last task taken from requests, handed out one per pass; null once drained.
     */
    private Vector pending = null;

    private Thread worker = null;
    /**
     * Set by shutdown; ends the run loop and makes enqueue refuse new tasks.
     */
    private boolean stopped = false;

    private static RequestDispatcher instance;
    public static HttpConnection connection = null;

    /**
     * Lazy singleton without locking; the first call also starts the worker thread through the
     * constructor.
     */
    public static RequestDispatcher getInstance()
    {
        if (instance == null)
        {
            instance = new RequestDispatcher();
        }
        return instance;
    }

    private RequestDispatcher()
    {
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Each pass handles at most one task, from pending if set, otherwise from requests, waiting on
     * requests when it is empty. When the queue empties after a task that stores data, storage
     * space is checked once unless setting 63 is enabled. Interrupts are ignored and an
     * out-of-memory error frees memory, so only stopped ends the loop.
     */
    public final void run()
    {
        boolean wasBusy = false;
        while (!stopped)
        {
            try
            {
                TaskNode task = null;
                if (pending == null)
                {
                    synchronized (requests)
                    {
                        if (requests.size() > 0)
                        {
                            task = (TaskNode)requests.firstElement();
                            requests.removeElementAt(0);
                            // Set before the task starts so its children run next, ahead of any
                            // other queued task.
                            pending = task.children;
                        }
                        else
                        {
                            if (wasBusy)
                            {
                                wasBusy = false;
                                if (!Settings.isEnabled((short) 63))
                                {
                                    StoreManager.getInstance().checkSpace();
                                }
                            }
                            requests.wait();
                        }
                    }
                }
                else
                {
                    if (pending.isEmpty())
                    {
                        pending = null;
                    }
                    else
                    {
                        synchronized (pending)
                        {
                            // remove() may have cleared the vector since the check above.
                            if (!pending.isEmpty())
                            {
                                task = (TaskNode)pending.firstElement();
                                pending.removeElementAt(0);
                            }
                        }
                    }
                }
                if (task != null)
                {
                    if (task.storesData())
                    {
                        wasBusy = true;
                    }
                    task.start();
                    MoshUtil.collectGarbage();
                }
            }
            catch (InterruptedException e)
            {
            }
            catch (OutOfMemoryError e)
            {
                MoshUtil.freeMemory();
            }
        }
    }

    /**
     * Returns false once shutdown has run.
     */
    public final boolean enqueue(TaskNode task)
    {
        synchronized (requests)
        {
            if (!stopped)
            {
                // insert before the first queued task with a lower priority
                int index = 0;
                Enumeration enumeration = requests.elements();
                // With queued priorities 1, 3, 3, 5, a new task of priority 3 stops at index 3,
                // after both 3s and before 5, so equal priorities keep arrival order.
                while (enumeration.hasMoreElements()
                       && task.getPriority() >= ((TaskNode)enumeration.nextElement()).getPriority())
                {
                    index++;
                }
                requests.insertElementAt(task, index);
                // Wakes the single worker if it waits on an empty queue.
                requests.notify();
                return true;
            }
            return false;
        }
    }

    /**
     * Aborts queued tasks, wakes the worker and sets stopped while still holding the queue lock,
     * so a concurrent enqueue either gets in first or sees stopped; then closes the shared
     * connection and interrupts the worker.
     */
    public final void shutdown()
    {
        synchronized (requests)
        {
            cancelAll();
            requests.notifyAll();
            stopped = true;
        }
        closeConnection();
        try
        {
            worker.interrupt();
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Any earlier connection is closed first; if opening fails, connection stays null.
     */
    public static void openConnection()
    {
        closeConnection();
        try
        {
            // Read-only, with timeout exceptions not requested.
            connection = (HttpConnection)Connector.open("http://localhost", Connector.READ, false);
        }
        catch (IOException e)
        {
        }
    }

    public static void closeConnection()
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (IOException e)
            {
            }
            connection = null;
        }
    }

    /**
     * Calls abort on every queued node. The nodes stay in the queue.
     */
    public final void cancelAll()
    {
        synchronized (requests)
        {
            Enumeration enumeration = requests.elements();
            while (enumeration.hasMoreElements())
            {
                TaskNode node = (TaskNode)enumeration.nextElement();
                node.abort();
            }
        }
    }

    /**
     * Takes the node out of the queue if it is still there and aborts it; if it is the task whose
     * children are being handed out, that list is emptied so the worker stops running them.
     * Returns abort's result, or false for null.
     */
    public final boolean remove(TaskNode node)
    {
        if (node == null)
        {
            return false;
        }
        requests.removeElement(node);
        boolean result = node.abort();
        // The worker may set pending to null meanwhile, so it is read once.
        Vector drained = pending;
        if (drained != null && node.children == drained)
        {
            synchronized (drained)
            {
                drained.removeAllElements();
            }
        }
        return result;
    }


}
