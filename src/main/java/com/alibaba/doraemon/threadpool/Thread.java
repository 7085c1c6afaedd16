/*
 * Worker-group contract implemented by ThreadImpl.
 */
package com.alibaba.doraemon.threadpool;

import com.alibaba.doraemon.Priority;

/**
 * Runs tasks on named groups of workers. setGroupConcurrents applies to the group named by the
 * last addThread2Group and stays for every later user of that group.
 */
public interface Thread {
    void addThread2Group(String group);

    void setGroupConcurrents(int concurrents);

    /**
     * Applies to the tasks this handle starts after the call.
     */
    void setPriority(Priority priority);

    void start(Runnable runnable);
}
