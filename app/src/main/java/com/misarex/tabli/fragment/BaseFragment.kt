/*
 * Shows or hides MainActivity's settings and back-button controls from a fragment; the host
 * activity must be a MainActivity, or the cast fails.
 */
package com.misarex.tabli.fragment

import androidx.fragment.app.Fragment

import com.misarex.tabli.activity.MainActivity

open class BaseFragment : Fragment() {

    fun onCreateView(showSettings: Boolean = false, showBackButton: Boolean) {
        val mainActivity = activity as MainActivity
        mainActivity.showSettings(showSettings)
        mainActivity.showBackButton(showBackButton)
    }

}
