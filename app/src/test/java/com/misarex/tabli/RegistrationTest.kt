/*
 * Tests the battery registration dialog of MainActivity under Robolectric. Each test puts
 * SmartBattery devices in range of the phone's scans, opens the dialog from one of two buttons,
 * and then reads or taps its list. setUp empties the tables and makes every requirement hold, so
 * each test builds a fresh MainActivity in openDialog with no batteries registered. Results are
 * read from the batteries list view, the latest toast, and the dialog's own views.
 */
package com.misarex.tabli

import android.app.Dialog
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.database.TabBattery
import com.misarex.tabli.database.TabBatteryType
import com.misarex.tabli.standin.SmartBattery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    private lateinit var activity: MainActivity
    /**
     * Constructing each battery hooks its device's GATT connections, so the app's connections to
     * these addresses reach it.
     */
    private val typeA = SmartBattery("SMARTBAT-A1234", "00:11:22:33:44:01")
    private val typeB = SmartBattery("SMARTBAT-B0042", "00:11:22:33:44:02")

    @Before
    fun setUp() {
        clearDatabase()
        readyPhone()
    }

    /** Opens the registration dialog from the batteries screen and lets its 5 s search finish. */
    private fun openDialog(button: Int): Dialog {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val open = activity.findViewById<View>(button)
        // waitFor keeps running the main looper, so the click happens only once the button has
        // been shown.
        waitFor { open.visibility == View.VISIBLE }
        open.performClick()
        idleMain(5000)
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.names(): List<String> {
        val list = findViewById<ListView>(R.id.list_view)
        return (0 until list.count).map { list.adapter.getItem(it).toString() }
    }

    private fun Dialog.tap(name: String) {
        // The name must be listed, because indexOf returns -1 for an absent name.
        findViewById<ListView>(R.id.list_view).performItemClick(null, names().indexOf(name), 0)
    }

    @Test
    fun foundBatteriesAreListedAndATapRegistersOne() {
        typeA.comeInRange()
        typeB.comeInRange()
        // This device is no battery, and the set asserted below requires the dialog to leave it
        // out.
        SmartBattery.otherDeviceInRange("HEADPHONES", "00:11:22:33:44:09")
        val dialog = openDialog(R.id.find_batteries_button)
        // Compared as sets, so the list's order is not checked.
        assertEquals(setOf(typeA.name, typeB.name), dialog.names().toSet())

        dialog.tap(typeB.name)
        waitFor { !dialog.isShowing }
        val list = activity.findViewById<ListView>(R.id.batteries_listview)
        // The stored battery reaches the list only after background work lands on the main looper.
        waitFor { list.count == 1 }
        val stored = list.adapter.getItem(0) as TabBattery
        // The expected type matches the letter after the dash in SMARTBAT-B0042.
        assertEquals(listOf(typeB.name, "00:11:22:33:44:02", TabBatteryType.B), listOf(stored.name, stored.address, stored.type))
    }

    @Test
    fun aRefreshRightAfterATapStillRegistersTheTappedBattery() {
        typeA.comeInRange()
        val dialog = openDialog(R.id.find_batteries_button)
        dialog.tap(typeA.name)
        // Refresh is clicked before the looper has run the tap's work, yet the tapped battery must
        // still be registered.
        dialog.findViewById<View>(R.id.refresh_button).performClick()
        waitFor { !dialog.isShowing }
        val list = activity.findViewById<ListView>(R.id.batteries_listview)
        waitFor { list.count == 1 }
        assertEquals(typeA.name, (list.adapter.getItem(0) as TabBattery).name)
    }

    @Test
    fun anAlreadyRegisteredNameGivesAToastAndStaysOpen() {
        // A battery with the same name is registered first, so the tap hits the duplicate check.
        register(TabBattery(typeA.name, "00:11:22:33:44:01", TabBatteryType.A, 1))
        typeA.comeInRange()
        val dialog = openDialog(R.id.add_battery_fab)
        dialog.tap(typeA.name)
        idleMain()
        // The toast has a custom view, and its message sits in the TextView with id text.
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text
        assertEquals("A battery with this name is already registered.", toast)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun withNoneInRangeTheErrorShowsAndRefreshSearchesAgain() {
        val dialog = openDialog(R.id.find_batteries_button)
        assertEquals("No battery found. Try again.", dialog.findViewById<TextView>(R.id.text_input_error_textview).text)

        // The battery starts advertising only after the first search has failed, so only the
        // refreshed search can find it.
        typeA.comeInRange()
        dialog.findViewById<View>(R.id.refresh_button).performClick()
        idleMain(5000)
        assertEquals(listOf(typeA.name), dialog.names())

        dialog.findViewById<View>(R.id.close_button).performClick()
        idleMain()
        assertFalse(dialog.isShowing)
    }
}
