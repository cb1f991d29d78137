package com.misarex.tabli.utils.async

/**
 * Wraps a callback from an asynchronous method.
 */
interface AsyncCallback<T> {

    /**
     * Things todo on callback from async method.
     *
     * @param response Method's return type.
     */
    fun onCallback(response: T)

    /**
     * Things todo on error of an async method.
     *
     * @param t [Throwable] occurred.
     */
    fun onError(t: Throwable)
}
