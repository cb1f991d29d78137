/*
 * Builds the help screen: it inflates the layout, asks the base fragment to hide the settings and
 * back buttons, then makes two rows open web pages. setupLayout reads each URL from a theme
 * attribute of the hosting MainActivity and attaches a click listener that hands it to an external
 * ACTION_VIEW intent.
 */
package com.misarex.tabli.fragment.help

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.misarex.tabli.R
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.fragment.BaseFragment

class HelpFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        val view = layoutInflater.inflate(R.layout.fragment_help, container, false)
        super.onCreateView(showSettings = false, showBackButton = false)

        (activity as MainActivity).let {
            setupLayout(it, view, R.attr.user_manual_url, R.id.layout_language)
            setupLayout(it, view, R.attr.product_catalog_url, R.id.layout_developed_by)
        }
        return view
    }

    private fun setupLayout(mainActivity: MainActivity, mainView: View, attr: Int, layoutId: Int) {
        // The attribute is resolved once, when the view is built, so the listener captures a fixed
        // string.
        val url = TypedValue().let {
            mainActivity.theme.resolveAttribute(attr, it, true)
            return@let it.string.toString()
        }

        mainView.findViewById<RelativeLayout>(layoutId).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
