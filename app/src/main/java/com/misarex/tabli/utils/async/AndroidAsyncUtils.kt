package com.misarex.tabli.utils.async

import android.os.Handler

/**
 *
 * This class is intended to provide Android specific solutions for
 * constructs that are not included in Android io SDKs.
 *
 */
class AndroidAsyncUtils {
    /**
     * This utility class executes the callbacks on main thread using given
     * Android Handler.
     */
    abstract class AndroidAsyncCallback<T> (private val handler:Handler) :
        AsyncCallback<T> {

        override fun onCallback(response: T) {
            // The callback may be invoked from any thread; posting hands the response to whatever
            // thread owns the handler's looper.
            handler.post { onCallbackMainThread(response) }
        }

        override fun onError(t: Throwable) {
            handler.post { onErrorMainThread(t) }
        }

        /**
         * Runs on the handler's thread after onCallback posts it.
         */
        abstract fun onCallbackMainThread(response: T)
        abstract fun onErrorMainThread(t: Throwable)
    }
}
