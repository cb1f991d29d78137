/*
 * Drives the main screen's batteries list over a database that setUp empties before each test. The
 * list loads off the main thread, so every check waits with waitFor until the expected panel or
 * row count appears, rather than asserting right after setup. The tests cover the list order, the
 * prompt shown when nothing is registered, and deletion through a long press and a confirm dialog.
 * Deletion is checked both on screen and in the stored data.
 */
package com.misarex.tabli

import android.view.View
import android.widget.ListView
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.database.TabBattery
import com.misarex.tabli.database.TabBatteryType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BatteriesListTest {

    /**
     * The last arguments, 1000 and 2000, are what put newer above older in the newest-first test.
     */
    private val older = TabBattery("SMARTBAT-A1234", "00:11:22:33:44:01", TabBatteryType.A, 1000)
    private val newer = TabBattery("SMARTBAT-B0042", "00:11:22:33:44:02", TabBatteryType.B, 2000)

    @Before
    fun setUp() = clearDatabase()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Reads names through the adapter, so it sees the list's data rather than drawn rows.
     */
    private fun names(list: ListView) = (0 until list.count).map { (list.adapter.getItem(it) as TabBattery).name }

    private fun shows(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun registeredBatteriesAreListedNewestFirst() {
        register(older, newer)
        val activity = start()
        val list = activity.findViewById<ListView>(R.id.batteries_listview)
        // The registered panel shows only after the background load has delivered the rows.
        waitFor { shows(activity, R.id.registered_batteries_rl) }
        assertEquals(listOf(newer.name, older.name), names(list))
        assertEquals(false, shows(activity, R.id.find_batteries_rl))
    }

    @Test
    fun withNoBatteriesTheFindBatteriesPromptShows() {
        val activity = start()
        waitFor { shows(activity, R.id.find_batteries_rl) }
        assertEquals(false, shows(activity, R.id.registered_batteries_rl))
    }

    @Test
    fun longPressAndConfirmDeletesTheBattery() {
        register(older, newer)
        val activity = start()
        val list = activity.findViewById<ListView>(R.id.batteries_listview)
        waitFor { list.count == 2 }

        // A long press on position 0, the newer battery, opens the confirm dialog. Answering no
        // must keep both rows.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_no).performClick()
        idleMain()
        assertEquals(2, list.count)

        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        // The delete also completes in the background, so the new count is waited for.
        waitFor { list.count == 1 }
        assertEquals(listOf(older.name), names(list))
        var stored = emptyList<TabBattery>()
        // The stored list is read on a worker thread that is joined before the assertion, so the
        // assignment is visible when it is compared.
        Thread { stored = (activity.application as TabApp).dal.getRegisteredBatteries() }.apply { start(); join() }
        assertEquals(listOf(older), stored)
    }
}
