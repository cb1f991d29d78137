/*
 * Checks the launcher on a first start. It stores the device language in language_selected, en
 * under Robolectric's default locale. Half a second later it starts the main screen and finishes.
 */
package com.misarex.tabli

import com.misarex.tabli.activity.LauncherActivity
import com.misarex.tabli.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Test
    fun firstLaunchSavesDeviceLanguageAndOpensMainScreenAfterHalfASecond() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val prefs = (launcher.application as TabApp).sharedPreferences
        assertEquals("en", prefs.getString("language_selected", null))

        // Stepping 450 ms and then 50 ms shows the main screen starts at 500 ms and not earlier.
        idleMain(450)
        assertNull(shadowOf(launcher).nextStartedActivity)
        idleMain(50)
        assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component?.className)
        assertTrue(launcher.isFinishing)
    }
}
