/*
 * Clicks the link rows on the tab and help screens and checks that each starts an ACTION_VIEW
 * intent for its address. assertOpens takes the next started activity after every click, so each
 * row must start exactly one activity or later checks read the wrong intent.
 */
package com.misarex.tabli

import android.content.Intent
import android.view.View
import com.misarex.tabli.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinksTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun assertOpens(row: Int, url: String) {
        activity.findViewById<View>(row).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    @Test
    fun tabAndHelpRowsOpenTheirThemeLinks() {
        // The tab screen is reached through the bottom navigation. Idling applies the fragment
        // switch before its rows are looked up.
        activity.findViewById<View>(R.id.nav_tab).performClick()
        idleMain()
        assertOpens(R.id.layout_website, "https://example.com/")
        assertOpens(R.id.layout_contact, "https://example.com/contact")
        assertOpens(R.id.layout_linkedin, "https://example.com/linkedin")

        activity.findViewById<View>(R.id.nav_help).performClick()
        idleMain()
        // On the help screen the ids layout_language and layout_developed_by belong to link rows.
        // On settings the same layout_language id opens the language list instead.
        assertOpens(R.id.layout_language, "https://example.com/user-manual.pdf")
        assertOpens(R.id.layout_developed_by, "https://example.com/product-catalogue.pdf")
    }
}
