package com.misarex.tabli.fragment.tab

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

class TABFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val mainView = layoutInflater.inflate(R.layout.fragment_tab, container, false)

        // Runs after this fragment's own view is inflated; the settings icon and the back button
        // stay hidden on this screen.
        super.onCreateView(showSettings = false, showBackButton = false)

        val mainActivity = activity as MainActivity

        setupLayout(mainActivity, mainView, R.attr.website_url, R.id.layout_website)
        setupLayout(mainActivity, mainView, R.attr.contact_url, R.id.layout_contact)
        setupLayout(mainActivity, mainView, R.attr.linkedin_url, R.id.layout_linkedin)

        return mainView
    }

    /**
     * Resolves a string-valued theme attribute and makes the layout with id layoutId open it in a
     * viewer via ACTION_VIEW when tapped.
     */
    private fun setupLayout(mainActivity: MainActivity, mainView: View, attribute: Int, layoutId: Int) {
        val linkValue = TypedValue()
        mainActivity.theme.resolveAttribute(attribute, linkValue, true)
        // The link is read once here, so a click always opens the value resolved when the view was
        // created.
        val link = linkValue.string.toString()

        mainView.findViewById<RelativeLayout>(layoutId).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
    }
}
