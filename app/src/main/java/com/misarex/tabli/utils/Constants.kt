/*
 * Holds preference key strings and a compile-time debug tab switch in a companion object named
 * data.
 */
package com.misarex.tabli.utils

class Constants {
    companion object data {
        const val SELECTED_THEME_KEY = "selected_theme_key"
        const val LANGUAGE_SELECTED = "language_selected"
        const val PORTRAIT_ORIENTATION_LOCK = "portrait_orientation_lock"
        const val DEBUG_TAB_ENABLED = false
    }
}
