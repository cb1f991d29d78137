/*
 * Covers language choice: the settings list, what choosing an entry does, how the launcher applies
 * the saved code, and how Lang maps list positions to codes. The choice lives under
 * language_selected in the application's shared preferences. Each test writes that key with commit
 * before any screen opens. Choosing a different language saves it, finishes the main screen and
 * restarts through the launcher. The first test follows that launcher into a fresh main screen to
 * see translated text.
 */
package com.misarex.tabli

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.misarex.tabli.activity.LauncherActivity
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.fragment.settings.Lang
import com.misarex.tabli.fragment.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageTest {

    private val prefs = (RuntimeEnvironment.getApplication() as TabApp).sharedPreferences

    /**
     * Opens settings and then the language row. The looper is drained after each click so each
     * fragment switch is applied before the next view is looked up.
     */
    private fun openLanguageList(): Pair<MainActivity, ListView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.icon_settings).performClick()
        idleMain()
        activity.findViewById<View>(R.id.layout_language).performClick()
        idleMain()
        return activity to activity.findViewById(R.id.language_listview)
    }

    @Test
    fun choosingSloveneSavesItAndRestartsInSlovene() {
        prefs.edit().putString("language_selected", "en").commit()
        val (activity, list) = openLanguageList()
        assertEquals(listOf("English", "Slovene"), (0 until list.count).map { list.adapter.getItem(it) })
        // Lang ids double as list rows: English is row 0 and Slovene row 1, matching the mappings
        // checked in langMapsListPositionsToCodes.
        assertEquals(Lang.ENGLISH.id, list.checkedItemPosition)

        list.performItemClick(null, Lang.SLOVENE.id, 0)
        assertEquals("sl", prefs.getString("language_selected", null))
        assertTrue(activity.isFinishing)
        // The restart goes through LauncherActivity, not straight back to the main screen.
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, restart.component?.className)

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, restart).setup().get()
        // 500 ms covers the launcher's wait before it starts the main screen.
        idleMain(500)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        idleMain()
        assertEquals("Poišči baterije", main.findViewById<TextView>(R.id.find_batteries_button).text)
    }

    @Test
    fun choosingTheSavedLanguageOnlyGoesBack() {
        prefs.edit().putString("language_selected", "sl").commit()
        val (activity, list) = openLanguageList()
        assertEquals(Lang.SLOVENE.id, list.checkedItemPosition)

        // Picking the language already saved neither finishes the activity nor starts one; the
        // screen only goes back one level, to settings.
        list.performItemClick(null, Lang.SLOVENE.id, 0)
        idleMain()
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment) is SettingsFragment)
    }

    @Test
    fun launcherAppliesTheSavedLanguageOverTheDevicesOne() {
        prefs.edit().putString("language_selected", "sl").commit()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The saved sl wins over the device locale, and the preference is kept rather than
        // overwritten with the device's language.
        assertEquals("sl", launcher.resources.configuration.locale.language)
        assertEquals("sl", prefs.getString("language_selected", null))
    }

    @Test
    fun langMapsListPositionsToCodes() {
        // An unknown code gives null. Position 2 throws NoSuchElementException because the list
        // has only rows 0 and 1.
        assertEquals(1, Lang.getId("sl"))
        assertNull(Lang.getId("de"))
        assertEquals("en", Lang.getLanguage(0))
        assertThrows(NoSuchElementException::class.java) { Lang.getLanguage(2) }
    }
}
