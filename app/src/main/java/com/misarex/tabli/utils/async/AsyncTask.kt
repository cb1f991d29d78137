package com.misarex.tabli.utils.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 *
 * Async coroutine wrapper.
 *
 * Usage:
 *
 *     AsyncTask( Runnable {
 *         // Do things in background.
 *      }, Runnable {
 *         // Do things in main looper.
 *     }).execute()
 *
 * @param backgroundRunnable Runnable for background thread.
 * @param mainRunnable Runnable that should run in main thread.
 */
class AsyncTask : CoroutineScope {

    private val backgroundRunnable: Runnable
    private val mainRunnable: Runnable

    private var job: Job
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    constructor(backgroundRunnable: Runnable, mainRunnable: Runnable) {
        this.backgroundRunnable = backgroundRunnable
        this.mainRunnable = mainRunnable
        job = Job()
    }

    fun execute(): Job{
        // Launched on Main, so the block switches to Default for the background work and resumes
        // on Main, making mainRunnable run only after backgroundRunnable returns.
        return launch {
            doInBackground()
            onPostExecute()
        }
    }

    fun cancel(){
        // Cancels the shared job, so a pending onPostExecute is skipped; a Runnable already
        // running inside withContext is not interrupted.
        job.cancel()
    }

    /**
     * Runs on the caller's thread when called directly rather than through execute.
     */
    fun onPostExecute(){
        mainRunnable.run()
    }

    private suspend fun doInBackground(){
        withContext(Dispatchers.Default){
            backgroundRunnable.run()
        }
    }
}
