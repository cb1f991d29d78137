/*
 * Shows a single-choice language list and saves the row tapped. After setting up the list,
 * onCreateView reads a "language" argument and fires a synthetic click on the matching row;
 * ignoreClick makes the listener skip that synthetic click. A real click maps the position to a
 * code. If that code equals the stored one, it just goes back; otherwise it saves the code under
 * LANGUAGE_SELECTED and applies the locale.
 */
package com.misarex.tabli.fragment.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.misarex.tabli.R
import com.misarex.tabli.TabApp
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.utils.Constants.data.LANGUAGE_SELECTED
import com.misarex.tabli.utils.PhoneUtils

class LanguageSelectionFragment : Fragment() {

    private lateinit var mainActivity: MainActivity
    private lateinit var application: TabApp
    private lateinit var sharedPref: SharedPreferences
    private lateinit var languageListview: ListView

    /**
     * Set just before the programmatic performItemClick and cleared by the listener on its next
     * call, so that call writes no preference and changes no locale.
     */
    private var ignoreClick = false
    /**
     * Language code of the current choice; null until an argument or a click sets it.
     */
    private var selected: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_language_selection, container, false)
        mainActivity = activity as MainActivity
        application = mainActivity.application as TabApp
        sharedPref = application.sharedPreferences

        setupView(view)

        arguments?.apply {
            // This returns from onCreateView itself, not only from the apply block.
            if(!containsKey("language")) { return view }

            getString("language")?.let {
                // A code with no Lang match falls back to the English row. Example: "sl" gives 1,
                // the second row.
                val selectedId = Lang.getId(it) ?: Lang.ENGLISH.id

                ignoreClick = true
                val selectedRowView = languageListview.adapter.getView(selectedId, null, null)
                // The click listener runs immediately inside this call and consumes ignoreClick.
                languageListview.performItemClick(
                    selectedRowView,
                    selectedId,
                    languageListview.adapter.getItemId(selectedId)
                )

                selected = it
            }
        }

        return view
    }

    private fun setupView(mainView: View) {
        val languageNames = ArrayList<String>().apply {
            add(getString(R.string.english))
            add(getString(R.string.slovene))
        }

        languageListview = mainView.findViewById<ListView>(R.id.language_listview).apply {
            adapter = ArrayAdapter<String>(
                mainActivity,
                R.layout.checked_text_view,
                languageNames.toList()
            )
        }

        languageListview.run {
            itemsCanFocus = false
            // The position works as a Lang id because the rows are added in the same order as the
            // ids.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                if(ignoreClick) {
                    ignoreClick = false
                    return@OnItemClickListener
                }

                selected = Lang.getLanguage(position)

                // Tapping the language already stored only navigates back, without rewriting it.
                if(sharedPref.getString(LANGUAGE_SELECTED, null)== selected) {
                    mainActivity.onBackPressed()
                    return@OnItemClickListener
                }

                sharedPref.edit().run {
                    putString(LANGUAGE_SELECTED, selected!!)
                    apply()
                }

               PhoneUtils.setLocale(selected!!, mainActivity, refresh = true)
            }
        }
    }
}
