/*
 * Runs one Runnable as a coroutine on the Default dispatcher from non-suspending code, and stops
 * that work through the Job made in the constructor.
 */
package com.misarex.tabli.utils.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 *
 * Allows the execution of a background task from a regular synchronous thread.
 */

class BackgroundTask : CoroutineScope{

    private val runnable: Runnable

    private var job: Job
    /**
     * Each coroutine launched by execute() becomes a child of job, so one cancel() covers all of
     * them.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    constructor(runnable: Runnable) {
        this.runnable = runnable
        job = Job()
    }

    fun execute(): Job{
        return launch {
            doInBackground()
        }
    }

    fun cancel(){
        // A cancelled job stays cancelled, so later execute() calls will not run the Runnable.
        job.cancel()
    }

    private suspend fun doInBackground(){
        withContext(coroutineContext){
            runnable.run()
        }
    }
}
