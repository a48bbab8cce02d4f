package com.fenranor.service.executors;

import com.fenranor.service.utils.NamedPrefixThreadFactory;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Creates thread pools from a {@link CFXExecutorConfiguration}.
 */
public class CFXExecutorFactory {

	/**
	 * Holds no state; each getNew call builds an independent pool.
	 */
	private static final CFXExecutorFactory INSTANCE = new CFXExecutorFactory();

	private CFXExecutorFactory() {
	}

	public static CFXExecutorFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns a new executor: <code>corePoolSize</code> threads kept, up to <code>maximumPoolSize</code> threads
	 * (the ones above the core size end after being idle for the time out), named with the thread name prefix.
	 * Tasks are handed directly to a thread; when all <code>maximumPoolSize</code> threads are busy the task is
	 * rejected with a {@link java.util.concurrent.RejectedExecutionException}.
	 */
	public CFXExecutor getNew(CFXExecutorConfiguration configuration) {
		return new CFXExecutor(configuration);
	}

	public static class CFXExecutor extends ThreadPoolExecutor {

		private CFXExecutor(CFXExecutorConfiguration configuration) {
			// The SynchronousQueue holds no tasks. With core 2 and maximum 8, a ninth task
			// submitted while eight run is rejected. ThreadPoolExecutor throws
			// IllegalArgumentException when the maximum is below 1 or below the core size.
			super(configuration.getCorePoolSize(), configuration.getMaximumPoolSize(), configuration.getTimeOut(),
					configuration.getTimeOutUnit(), new SynchronousQueue<Runnable>(),
					new NamedPrefixThreadFactory(configuration.getThreadNamePrefix()));
		}
	}
}
