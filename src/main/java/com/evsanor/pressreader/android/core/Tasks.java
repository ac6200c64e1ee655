package com.evsanor.pressreader.android.core;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A task queue: runs named tasks on a pool of background threads. The app-wide queue is
 * PressReaderApp.getTaskQueue(); the download manager keeps its own queue with its own pool.
 * Tasks are handed to the pool as they are, so a pool with a priority queue orders them by
 * NamedTask.compareTo.
 */
public class Tasks {
    /** Threads of the app-wide queue; idle ones end after KEEP_ALIVE_SECONDS. */
    static final int THREADS = 4;
    static final long KEEP_ALIVE_SECONDS = 30;

    private final String name;
    private final ThreadPoolExecutor executor;

    /**
     * The app-wide queue: tasks wait in arrival order for one of THREADS threads.
     */
    public Tasks() {
        // Core and maximum sizes are equal and the queue has no bound, so the pool never grows
        // past THREADS; extra tasks wait in the queue.
        this("Tasks", new ThreadPoolExecutor(THREADS, THREADS, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("Tasks")));
        // Without this, core threads never time out, and KEEP_ALIVE_SECONDS would not apply to any
        // of the four.
        executor.allowCoreThreadTimeOut(true);
    }

    public Tasks(String name, ThreadPoolExecutor executor) {
        this.name = name;
        this.executor = executor;
    }

    /**
     * Queues the task; it runs on one of the pool's threads.
     */
    public void execute(NamedTask task) {
        executor.execute(task);
    }

    /**
     * Queues the task unless it is still waiting in the queue, so a task queued again before it
     * started runs once.
     */
    public synchronized void enqueue(NamedTask task) {
        // contains uses equals, which NamedTask does not override: only the same instance counts,
        // and a task already running is no longer in the queue, so it can be queued again.
        if (!executor.getQueue().contains(task)) {
            executor.execute(task);
        }
    }

    /**
     * Takes the task out of the queue if it has not started yet; a running task goes on.
     */
    public synchronized void remove(NamedTask task) {
        // Only a task still in the queue is taken out; synchronized with enqueue so the two do not
        // interleave.
        executor.remove(task);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * A task with a name, which shows in logs and the debugger. cancel() only sets the cancelled
     * flag: the task checks it while it runs, and its owner checks it before queueing it again.
     * Tasks compare in the order they were created, so a priority queue runs them first come,
     * first served; a task type with a priority overrides compareTo.
     */
    public abstract static class NamedTask implements Runnable, Comparable<NamedTask> {
        private static final AtomicLong created = new AtomicLong();

        public final AtomicBoolean cancelled = new AtomicBoolean();

        private final String name;
        /**
         * One counter for all NamedTasks, so orders are unique across every queue.
         */
        private final long order = created.getAndIncrement();

        public NamedTask(String name) {
            this.name = name;
        }

        public void cancel() {
            cancelled.set(true);
        }

        @Override
        public int compareTo(NamedTask other) {
            // Long.compare, not subtraction, so large orders cannot overflow into the wrong sign.
            return Long.compare(order, other.order);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Names a pool's threads after the pool, numbered: "DownloadManager-1", "DownloadManager-2"...
     */
    public static final class NamedThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        public NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // incrementAndGet, so numbering starts at 1.
            return new Thread(runnable, name + "-" + count.incrementAndGet());
        }
    }
}
