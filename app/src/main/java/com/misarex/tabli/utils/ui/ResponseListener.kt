/*
 * Callback that receives a yes-or-no answer as a Boolean, as YesNoDialog delivers it.
 */
package com.misarex.tabli.utils.ui

interface ResponseListener {

    fun response(answer: Boolean)
}
