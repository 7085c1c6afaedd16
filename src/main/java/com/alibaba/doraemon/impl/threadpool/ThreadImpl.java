/*
 * Runs Runnables on process-wide executors looked up by group name, while each ThreadImpl only
 * remembers which group and Priority its next start uses. start wraps the Runnable in a Task
 * numbered from a shared counter and passes it to the group's executor, which getGroup builds on
 * first use with four workers. Tasks wait in the PriorityBlockingQueue only while every worker is
 * busy; a task that finds a free worker slot runs at once, whatever its priority.
 */
package com.alibaba.doraemon.impl.threadpool;

import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.Thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A handle on one named group. Each group is an executor whose worker count is the group's
 * concurrency; queued tasks run by priority, then in the order they were started.
 */
public class ThreadImpl implements Thread {

    private static final String DEFAULT_GROUP = "default";
    private static final int DEFAULT_CONCURRENTS = 4;
    /**
     * Guarded by the class lock of getGroup; entries are never removed, so a group's executor
     * lasts for the whole process.
     */
    private static final Map<String, ThreadPoolExecutor> groups = new HashMap<String, ThreadPoolExecutor>();
    /**
     * One counter for all groups, so start order is comparable across handles.
     */
    private static final AtomicLong sequence = new AtomicLong();

    private String group = DEFAULT_GROUP;
    private Priority priority = Priority.LOW;

    @Override
    public void addThread2Group(String group) {
        this.group = group;
    }

    @Override
    public void setGroupConcurrents(int concurrents) {
        ThreadPoolExecutor executor = getGroup(group);
        // Locking the executor keeps two handles resizing the same group from interleaving their
        // core and maximum steps.
        synchronized (executor) {
            // Core must never exceed maximum at any step: growing 4 to 8 raises the maximum first,
            // and shrinking 4 to 2 lowers the core first. A value below 1 makes setMaximumPoolSize
            // throw IllegalArgumentException.
            if (concurrents > executor.getMaximumPoolSize()) {
                executor.setMaximumPoolSize(concurrents);
                // Core and maximum are kept equal because with an unbounded queue the executor
                // never starts more than the core count of workers.
                executor.setCorePoolSize(concurrents);
            } else {
                executor.setCorePoolSize(concurrents);
                executor.setMaximumPoolSize(concurrents);
            }
        }
    }

    @Override
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public void start(Runnable runnable) {
        getGroup(group).execute(new Task(runnable, priority, sequence.incrementAndGet()));
    }

    private static synchronized ThreadPoolExecutor getGroup(final String name) {
        ThreadPoolExecutor executor = groups.get(name);
        if (executor == null) {
            // An unbounded PriorityBlockingQueue needs Comparable elements; only start enqueues,
            // and it always submits a Task.
            executor = new ThreadPoolExecutor(DEFAULT_CONCURRENTS, DEFAULT_CONCURRENTS, 30, TimeUnit.SECONDS,
                    new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                        private final AtomicInteger count = new AtomicInteger();

                        @Override
                        public java.lang.Thread newThread(Runnable r) {
                            java.lang.Thread thread = new java.lang.Thread(r, name + "-" + count.incrementAndGet());
                            // Daemon workers do not keep the process alive; threads are named
                            // after the group, e.g. "default-1".
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
            // Idle workers, core ones included, end after 30 seconds, so an unused group holds no
            // threads.
            executor.allowCoreThreadTimeOut(true);
            groups.put(name, executor);
        }
        return executor;
    }

    private static class Task implements Runnable, Comparable<Task> {
        private final Runnable runnable;
        private final Priority priority;
        private final long order;

        Task(Runnable runnable, Priority priority, long order) {
            this.runnable = runnable;
            this.priority = priority;
            this.order = order;
        }

        @Override
        public void run() {
            runnable.run();
        }

        @Override
        public int compareTo(Task other) {
            // The task whose Priority compares lower runs first; equal priorities fall back to
            // start order, e.g. two LOW tasks numbered 7 and 9 run 7 first.
            int byPriority = priority.compareTo(other.priority);
            return byPriority != 0 ? byPriority : Long.compare(order, other.order);
        }
    }
}
