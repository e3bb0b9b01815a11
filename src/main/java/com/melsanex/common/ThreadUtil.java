/*
 * Runs background work on a shared pool of daemon threads that grows on demand and reuses idle
 * threads.
 */
package com.melsanex.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Background work. */
public class ThreadUtil
{
  /**
   * A cached pool starts a new thread when none is idle, so tasks submitted together run
   * concurrently. Because the threads are daemons, they do not hold the JVM open.
   */
  private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "Background task");
    t.setDaemon(true);
    return t;
  });

  /** Runs the task on a background thread */
  public static void runAsync(Runnable task) { executor.execute(task); }

  /** The threads of the platform's background work */
  public static ExecutorService getExecutor() { return executor; }
}
