/*
 * Runs actions one at a time on a single worker thread. enqueue appends to a shared vector under
 * its lock and wakes the worker; run takes actions from the head in FIFO order and pauses 100 ms
 * after each pass. start must come before enqueue, or tasks are refused. stop clears the running
 * flag, wakes the worker and cancels what is still queued.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class TaskQueue implements Runnable {

    /**
     * Created on the first getInstance call and shared from then on.
     */
    private static TaskQueue instance;
    private volatile Thread worker;
    private boolean running = false;
    private final Vector tasks = new Vector();

    public static TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    /**
     * Returns false and drops the task when the queue is not running; otherwise queues it, wakes a
     * waiting worker and returns true.
     */
    public final boolean enqueue(Action task) {
        synchronized (tasks) {
            if (!running) {
                return false;
            }
            tasks.addElement(task);
            tasks.notify();
            return true;
        }
    }

    public final void clearTasks() {
        synchronized (tasks) {
            Enumeration enumeration = tasks.elements();
            while (enumeration.hasMoreElements()) {
                // Every queued task is cast to HttpRequest, so the queue must hold only
                // HttpRequest objects when this runs.
                HttpRequest request = (HttpRequest)enumeration.nextElement();
                request.cancel();
            }
            tasks.removeAllElements();
        }
    }

    public final void start() {
        // Does nothing while running; after stop it starts a fresh worker thread.
        if (!running) {
            running = true;
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void stop() {
        // Clearing the flag ends the loop after the current pass, and a worker waiting on the
        // empty queue is woken for it. Queued requests are cancelled.
        running = false;
        synchronized (tasks) {
            tasks.notify();
        }
        clearTasks();
    }

    public final void run() {
        // A worker that a later start replaced ends too.
        while (running && worker == Thread.currentThread()) {
            Action task = null;
            try {
                synchronized (tasks) {
                    if (tasks.size() > 0) {
                        task = (Action) tasks.elementAt(0);
                        tasks.removeElementAt(0);
                    } else {
                        try {
                            // After waking, the loop goes round again and checks running before
                            // taking a task.
                            tasks.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                if (task != null) {
                    // The boolean returned by execute is not used here.
                    task.execute();
                }
                try {
                    // The pause follows every pass, including a wake-up with no task, so tasks
                    // start at least 100 ms apart.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Exceptions and errors from a task are printed, and the worker keeps running.
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }
}
