/*
 * Callback that delivers a permission request code together with its integer result.
 */
package com.misarex.tabli.utils

interface PermissionResultListener {
    fun onResult(requestCode: Int, result: Int)
}
