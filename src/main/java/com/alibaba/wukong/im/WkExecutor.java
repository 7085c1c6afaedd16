/*
 * Runs IM work on the Doraemon THREAD artifact, inside the group "wk_thread_group". The
 * constructor caps that group at 3 concurrent threads. execute fetches the artifact each time and
 * sets the group and IMMEDIATE priority before start. A null command is ignored without error.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;

import java.util.concurrent.Executor;

public class WkExecutor implements Executor {

    public WkExecutor() {
        com.alibaba.doraemon.threadpool.Thread queueThread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        queueThread.addThread2Group("wk_thread_group");
        queueThread.setGroupConcurrents(3);
    }

    @Override
    public void execute(Runnable command) {
        if (command != null) {
            com.alibaba.doraemon.threadpool.Thread queueThread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
            queueThread.addThread2Group("wk_thread_group");
            queueThread.setPriority(Priority.IMMEDIATE);
            queueThread.start(command);
        }
    }
}
