/*
 * Watches a running process from a shared daemon scheduler and kills its whole tree through
 * ProcessTreeStopper once its descendant count goes over a limit. `watch` starts the polling and
 * returns a Handle. The poll cancels itself after the process exits or after a kill. Callers read
 * `isRunawayDetected` to learn whether the watchdog caused the termination, and call `cancel` to
 * stop watching early.
 */
package com.telralix.nexus.git.utils.api;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessTreeWatchdog
{

  private static final Logger log = LoggerFactory.getLogger(ProcessTreeWatchdog.class);

  static final int INITIAL_DELAY_SECONDS = 1;

  static final int INTERVAL_SECONDS = 1;

  /**
   * Clamps the core count to the range 2..4, so 1 core gives 2 threads and 8 cores give 4.
   */
  private static final int POOL_SIZE =
      Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));

  private static final ScheduledExecutorService SCHEDULER = newScheduler();

  private static ScheduledExecutorService newScheduler() {
    ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(POOL_SIZE, runnable -> {
      Thread thread = new Thread(runnable, "git-process-tree-watchdog");
      // Daemon threads keep this static scheduler from holding the JVM open at exit.
      thread.setDaemon(true);
      return thread;
    });
    // Cancelled polls leave the queue at once rather than staying until their next due time.
    scheduler.setRemoveOnCancelPolicy(true);
    return scheduler;
  }

  public Handle watch(final Process process, final int limit) {
    Handle handle = new Handle();
    // Fixed delay means the next poll starts one second after the previous one ends, so polls
    // never overlap. The first poll comes a second after scheduling, and Handle.cancel tolerates a
    // future that is still null.
    handle.future = SCHEDULER.scheduleWithFixedDelay(
        () -> {
          try {
            if (!process.isAlive()) {
              handle.cancel();
              return;
            }
            long count = process.descendants().count();
            // The check is strictly greater, so with a limit of 10, ten descendants are allowed
            // and eleven trigger the kill.
            if (count > limit) {
              log.warn(
                  "Aborting git command: descendant process count {} exceeded limit {} "
                      + "(possible runaway lazy fetch)",
                  count, limit);
              // The flag is set before the kill, so a caller that wakes when the process dies
              // already sees it as true.
              handle.runawayDetected.set(true);
              handle.cancel();
              ProcessTreeStopper.INSTANCE.stop(process);
            }
          }
          catch (RuntimeException e) {
            log.warn("Process tree watchdog poll failed; continuing to monitor", e);
          }
        },
        INITIAL_DELAY_SECONDS,
        INTERVAL_SECONDS,
        TimeUnit.SECONDS);
    return handle;
  }

  public static final class Handle
  {

    private final AtomicBoolean runawayDetected = new AtomicBoolean(false);

    /**
     * Volatile because it is written by the thread calling watch and read by scheduler threads.
     */
    private volatile ScheduledFuture<?> future;

    public boolean isRunawayDetected() {
      return runawayDetected.get();
    }

    public void cancel() {
      ScheduledFuture<?> f = future;
      if (f != null) {
        // Passing false lets a poll that is already running finish instead of interrupting it.
        f.cancel(false);
      }
    }
  }
}
