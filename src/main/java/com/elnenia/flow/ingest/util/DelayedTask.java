/*
 * Runs one TimerTask repeatedly on the single background thread of its own java.util.Timer until
 * cancel stops that timer.
 */
package com.elnenia.flow.ingest.util;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedTask {
    /**
     * Each instance owns one Timer. After cancel, the Timer rejects any further schedule call with
     * IllegalStateException.
     */
    Timer timer = new Timer();

    /**
     * Schedule a task
     *
     * @param task    The task being scheduled
     * @param timeout The duration at which the task would be executed at regular intervals (milliseconds)
     */
    public void schedule(TimerTask task, long timeout) {
        // Execute the task every 'timeout' milliseconds
        timer.scheduleAtFixedRate(task, 0, timeout);
    }

    /**
     * Stop the running task.
     */
    public void cancel() {
        // Stops the timer and discards its scheduled tasks. A task that is already running
        // finishes first.
        timer.cancel();
    }
}
