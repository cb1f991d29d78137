package com.misarex.tabli.utils.queue

import android.util.Log
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 *
 * A single thread runnable for managing async tasks in the BLE lifecycle.
 *
 * This class worries about sending commands and preventing timeout errors
 * by delaying the next BLE call.
 */
class WriteTaskQueue: Runnable {

    companion object{
        private const val TAG = "WriteTaskQueue"
        private const val THREAD_SLEEP_TO = 1L
    }

    class Task(val runnable: Runnable, val timeout: Int?)

    private val taskQ: LinkedBlockingDeque<Task> = LinkedBlockingDeque()
    private val isRunning = AtomicBoolean(true)
    private val canContinue = AtomicBoolean(true)

    override fun run() {
        while (isRunning.get()){
            try{
                val task = taskQ.take()
                // Cleared before running, so the task or another thread must call setCanContinue,
                // or the timeout must elapse, before the next task is taken.
                canContinue.set(false)
                task.runnable.run()

                val now = System.currentTimeMillis()
                val timeout = task.timeout
                // Polls every millisecond; with a null timeout it waits for setCanContinue or a
                // shutdown.
                while (!canContinue.get() && isRunning.get()){
                    try{ Thread.sleep(THREAD_SLEEP_TO) }
                    catch (e: InterruptedException){
                        Log.e(TAG, "Interrupted exception while waiting in WriteTaskQueue.", e)
                    }
                    // Example: a task started at 1000 ms with timeout 50 is released at 1050 ms or
                    // later.
                    if (timeout != null && System.currentTimeMillis() >= now + timeout){
                        canContinue.set(true)
                        break
                    }
                }
            }catch (e: InterruptedException){
                Log.d(TAG, "Interrupted exception in WriteTaskQueue. Probably due to BLE comm shutdown.")
                canContinue.set(true)
            }
        }
    }

    fun enqueue(runnable: Runnable, timeout: Int?){
        val task = Task(runnable, timeout)
        taskQ.add(task)
    }

    fun setCanContinue(){
        canContinue.set(true)
    }

    fun canContinue(): Boolean{
        return canContinue.get()
    }

    fun shutdown(){
        // Stops looping only after the current take returns, so a thread blocked on an empty queue
        // needs an interrupt to exit.
        isRunning.set(false)
        taskQ.clear()
    }

    fun clearQueue(){
        taskQ.clear()
    }
}
