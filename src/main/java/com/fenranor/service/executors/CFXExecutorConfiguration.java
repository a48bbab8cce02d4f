/*
 * Holds the settings that CFXExecutorFactory passes to the ThreadPoolExecutor constructor: the
 * thread name prefix, the core and maximum pool sizes, and the keep-alive time with its unit.
 * Setters return this so that settings can be chained.
 */
package com.fenranor.service.executors;

import java.util.concurrent.TimeUnit;

/**
 * Configuration of an executor created by {@link CFXExecutorFactory}.
 */
public class CFXExecutorConfiguration {

	private String threadNamePrefix;
	/**
	 * Unset sizes stay 0; ThreadPoolExecutor rejects a maximum of 0, or a maximum below the core
	 * size, with IllegalArgumentException.
	 */
	private int corePoolSize;
	private int maximumPoolSize;
	private long timeOut;
	/**
	 * Left null, this makes the executor's construction throw NullPointerException, since
	 * ThreadPoolExecutor requires a unit.
	 */
	private TimeUnit timeOutUnit;

	public String getThreadNamePrefix() {
		return this.threadNamePrefix;
	}

	public CFXExecutorConfiguration setThreadNamePrefix(String threadNamePrefix) {
		this.threadNamePrefix = threadNamePrefix;
		return this;
	}

	public int getCorePoolSize() {
		return this.corePoolSize;
	}

	public CFXExecutorConfiguration setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
		return this;
	}

	public int getMaximumPoolSize() {
		return this.maximumPoolSize;
	}

	public CFXExecutorConfiguration setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
		return this;
	}

	/**
	 * The keep-alive time of threads above the core pool size, in {@link #getTimeOutUnit()}.
	 */
	public long getTimeOut() {
		return this.timeOut;
	}

	public CFXExecutorConfiguration setTimeOut(long timeOut) {
		this.timeOut = timeOut;
		return this;
	}

	public TimeUnit getTimeOutUnit() {
		return this.timeOutUnit;
	}

	public CFXExecutorConfiguration setTimeOutUnit(TimeUnit timeOutUnit) {
		this.timeOutUnit = timeOutUnit;
		return this;
	}
}
