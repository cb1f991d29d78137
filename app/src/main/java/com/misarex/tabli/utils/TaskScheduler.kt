/*
 * Abstracts delayed and repeating task execution, giving one cancellable handle per task plus a
 * stop for the whole scheduler.
 */
package com.misarex.tabli.utils

interface TaskScheduler {

    /**
     * The nullable return lets implementations give no handle; SingleThreadScheduler always
     * returns one.
     */
    fun schedule(runnable: Runnable, delayInMillis: Long, periodInMillis: Long): ScheduledTask?
    fun executeAfterDelay(runnable: Runnable, delayInMillis: Long): ScheduledTask?
    fun stop(): Boolean

    interface ScheduledTask {
        fun cancel(): Boolean
    }
}
