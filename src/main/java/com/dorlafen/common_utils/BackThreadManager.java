/*
 * Lazily creates a single-thread executor, so submitted tasks run one at a time, in order.
 */
package com.dorlafen.common_utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for downloads. start may be called again after close.
 */
public class BackThreadManager {
	private ExecutorService mexecutor = null;

	public synchronized void start() {
		if (mexecutor == null)
			mexecutor = Executors.newSingleThreadExecutor();
	}

	public synchronized void execute(Runnable task) {
		// Calling start first lets execute work even after close.
		start();
		mexecutor.execute(task);
	}

	public synchronized void close() {
		if (mexecutor != null) {
			// shutdown lets queued tasks finish but accepts no new ones; the next execute builds a
			// fresh executor.
			mexecutor.shutdown();
			mexecutor = null;
		}
	}
}
