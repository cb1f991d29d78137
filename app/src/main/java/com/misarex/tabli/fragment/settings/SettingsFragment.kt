/*
 * Settings screen with a language row. Tapping the row opens language selection, passing the
 * stored language under the "language" key so that row can be preselected.
 */
package com.misarex.tabli.fragment.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.misarex.tabli.R
import com.misarex.tabli.TabApp
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.fragment.BaseFragment
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_LANGUAGE_SELECTION
import com.misarex.tabli.utils.Constants.data.LANGUAGE_SELECTED

class SettingsFragment : BaseFragment() {

    private lateinit var mainActivity: MainActivity
    private lateinit var application: TabApp
    private lateinit var sharedPref: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        val view = layoutInflater.inflate(R.layout.fragment_settings, container, false)
        // Unlike help, this screen shows the back button.
        super.onCreateView(showSettings = false, showBackButton = true)

        // Resolved on every view creation, because the listener below needs the activity and the
        // preferences.
        mainActivity = activity as MainActivity
        application = mainActivity.application as TabApp
        sharedPref = application.sharedPreferences

        view.findViewById<RelativeLayout>(R.id.layout_language).setOnClickListener {
            val bundle = Bundle().apply {
                // If no language is stored yet, this puts null, and the selection screen then
                // skips preselecting a row.
                putString("language", sharedPref.getString(LANGUAGE_SELECTED, null))
            }
            mainActivity.switchFragment(FRAGMENT_TAG_LANGUAGE_SELECTION, bundle)
        }

        return view
    }
}
