/*
 * Thread factory that names threads prefix-N, with N drawn atomically from a per-factory counter
 * starting at 1, and marks them daemon unless told otherwise.
 */
package com.fenranor.service.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedPrefixThreadFactory implements ThreadFactory {

  private AtomicInteger threadNumber = new AtomicInteger(1);

  private final String threadNamePrefix;
  private final boolean daemonThreads;

  public NamedPrefixThreadFactory(String threadNamePrefix) {
    this(threadNamePrefix, true);
  }

  public NamedPrefixThreadFactory(String threadNamePrefix, boolean daemonThreads) {
    this.threadNamePrefix = threadNamePrefix;
    this.daemonThreads = daemonThreads;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    // With prefix "worker", successive calls give worker-1, worker-2, and so on.
    String threadName = threadNamePrefix + "-" + threadNumber.getAndIncrement();
    Thread thread = new Thread(runnable);
    thread.setName(threadName);
    thread.setDaemon(daemonThreads);
    return thread;
  }
}
