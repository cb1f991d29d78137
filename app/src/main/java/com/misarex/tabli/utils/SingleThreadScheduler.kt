/*
 * Runs Runnables on the background thread of one java.util.Timer, created as a daemon so it does
 * not keep the process alive. Each runnable is wrapped in PrintErrTimerTask so a thrown error is
 * logged instead of ending the thread. Every call returns a TimerScheduledTask that cancels only
 * its own task, while stop cancels the whole timer. If timer is null, scheduling does nothing but
 * still returns a handle.
 */
package com.misarex.tabli.utils

import android.util.Log
import java.util.Timer
import java.util.TimerTask

class SingleThreadScheduler(var timer: Timer? = Timer(true)) : TaskScheduler {

    override fun schedule(runnable: Runnable, delayInMillis: Long, periodInMillis: Long): TaskScheduler.ScheduledTask {
        val timerTask = PrintErrTimerTask(runnable)
        // Timer.schedule with a period repeats with a fixed delay, so a late run pushes every
        // later run back.
        timer?.schedule(timerTask, delayInMillis, periodInMillis)
        return TimerScheduledTask(timerTask)
    }

    override fun executeAfterDelay(runnable: Runnable, delayInMillis: Long): TaskScheduler.ScheduledTask {
        val timerTask = PrintErrTimerTask(runnable)
        timer?.schedule(timerTask, delayInMillis)

        return TimerScheduledTask(timerTask)
    }

    override fun stop(): Boolean {
        // Always returns true; once cancelled, the Timer throws IllegalStateException for any new
        // schedule call, so stop must come last.
        timer?.cancel()
        return true
    }

    class TimerScheduledTask(private val task: TimerTask) : TaskScheduler.ScheduledTask {

        override fun cancel(): Boolean {
            // TimerTask.cancel returns true only if it stopped one or more runs that had not yet
            // happened.
            return task.cancel()
        }

    }

    private class PrintErrTimerTask(private val runnable: Runnable) : TimerTask() {
        override fun run() {
            // An exception that escapes a TimerTask ends the Timer thread and makes later schedule
            // calls fail, so every Throwable is caught here.
            try {
                runnable.run()
            } catch (e: Throwable) {
                Log.e(TAG, "Uncaught exception in SingleThreadExecutor!", e)
            }
        }

    }

    companion object {
        private const val TAG = "SingleThreadScheduler"
    }

}
