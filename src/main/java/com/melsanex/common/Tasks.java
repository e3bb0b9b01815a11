/*
 * Runs jobs on one shared daemon thread, so they never overlap and start in the order that their
 * times come due. schedule keeps a set of waiting tasks so that repeated requests collapse into
 * one run. runLater does no such check.
 */
package com.melsanex.common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs small jobs off the caller's thread, one after the other. */
public class Tasks
{
  /**
   * A single daemon thread: jobs never run concurrently, and a waiting job does not keep the JVM
   * from exiting.
   */
  private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Tasks");
    t.setDaemon(true);
    return t;
  });
  /**
   * Holds tasks that schedule has queued but not yet started. Membership goes by the task's
   * equals, which is identity for an ordinary lambda.
   */
  private static final Set<Runnable> pending = ConcurrentHashMap.newKeySet();

  /** Runs the task after the delay; a task already waiting to run is not scheduled twice */
  public static void schedule(Runnable task, long delayMillis)
  {
    // An equal task already waiting makes this call a no-op. For example, calls at 0 ms and 50 ms
    // with a 200 ms delay give a single run at 200 ms, not one at 250 ms.
    if (!pending.add(task)) return;
    executor.schedule(() -> {
      // The task is removed before it runs, so a request made while it runs, even by the task
      // itself, queues a fresh run.
      pending.remove(task);
      task.run();
    }, delayMillis, TimeUnit.MILLISECONDS);
  }

  /** Runs the task as soon as the earlier ones are done */
  public static void runLater(Runnable task)
  {
    executor.execute(task);
  }

  /** Runs the task after the delay, however often it is asked */
  public static void runLater(Runnable task, long delayMillis)
  {
    // Each call queues its own run, unlike schedule.
    executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
  }
}
