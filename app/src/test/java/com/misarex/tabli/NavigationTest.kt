/*
 * Walks the main screen's navigation in one pass: bottom navigation among batteries, help and tab,
 * then the settings icon into settings and the language list. It then goes back one level at a
 * time until back on the batteries screen finishes the activity. shown() drains the looper before
 * reading the container's fragment, so each switch has been applied. assertBar checks whether the
 * top bar shows the settings icon and the back button for each screen.
 */
package com.misarex.tabli

import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.fragment.batteries.BatteriesFragment
import com.misarex.tabli.fragment.help.HelpFragment
import com.misarex.tabli.fragment.settings.LanguageSelectionFragment
import com.misarex.tabli.fragment.settings.SettingsFragment
import com.misarex.tabli.fragment.tab.TABFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun shown(): Fragment? {
        idleMain()
        return activity.supportFragmentManager.findFragmentById(R.id.fragment)
    }

    private fun assertBar(settingsIcon: Boolean, backButton: Boolean) {
        assertEquals(settingsIcon, activity.findViewById<View>(R.id.icon_settings).visibility == View.VISIBLE)
        assertEquals(backButton, activity.findViewById<View>(R.id.ll_back).visibility == View.VISIBLE)
    }

    @Test
    fun bottomNavigationSettingsAndBackGoOneLevelAtATime() {
        assertTrue(shown() is BatteriesFragment)
        assertBar(settingsIcon = true, backButton = false)

        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Help is reached by clicking its item and the tab by setting selectedItemId; both paths
        // switch the fragment.
        activity.findViewById<View>(R.id.nav_help).performClick()
        assertTrue(shown() is HelpFragment)
        navigation.selectedItemId = R.id.nav_tab
        assertTrue(shown() is TABFragment)
        assertBar(settingsIcon = false, backButton = false)

        navigation.selectedItemId = R.id.nav_batteries
        assertTrue(shown() is BatteriesFragment)
        // On the batteries screen the settings icon shows; on settings it hides and the back
        // button shows.
        activity.findViewById<View>(R.id.icon_settings).performClick()
        assertTrue(shown() is SettingsFragment)
        assertBar(settingsIcon = false, backButton = true)
        activity.findViewById<View>(R.id.layout_language).performClick()
        assertTrue(shown() is LanguageSelectionFragment)

        // The top-bar back button and system back each go one level: language list to settings,
        // then settings to batteries.
        activity.findViewById<View>(R.id.ll_back).performClick()
        assertTrue(shown() is SettingsFragment)
        activity.onBackPressed()
        assertTrue(shown() is BatteriesFragment)
        assertBar(settingsIcon = true, backButton = false)
        assertFalse(activity.isFinishing)

        // At the batteries root, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
