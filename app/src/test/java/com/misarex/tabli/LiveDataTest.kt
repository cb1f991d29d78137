/*
 * Exercises the live readings screen end to end. A SmartBattery is made reachable with comeInRange
 * and registered in the emptied database, then opened from the batteries list. The tests wait for
 * the screen to move between its searching, connected and not-found layouts. tearDown pauses,
 * stops and destroys the activity and then checks that no polling is left, so every test must
 * assign controller. Readings are compared as the ring's progress, the icon's drawable resource
 * and the formatted texts of six value rows.
 */
package com.misarex.tabli

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.database.TabBattery
import com.misarex.tabli.database.TabBatteryType
import com.misarex.tabli.fragment.helper.FragmentTags
import com.misarex.tabli.standin.SmartBattery
import com.misarex.tabli.utils.ui.CircleProgressView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveDataTest {

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Both maps give what this battery answers per register. The type A test lists the texts they
     * must turn into.
     */
    private val typeA = SmartBattery(
        "SMARTBAT-A1234", "00:11:22:33:44:01",
        mapOf(0x02 to 80, 0x08 to 12600, 0x0A to -150, 0x0C to 2981, 0x2C to 42, 0x06 to 10000, 0x04 to 5000),
        mapOf(0x0A to 10, 0x06 to 10, 0x04 to 10)
    )

    @Before
    fun setUp() {
        clearDatabase()
        readyPhone()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        assertNoPollingLeft()
    }

    private fun view(id: Int): View? = controller.get().findViewById(id)

    /**
     * A view that is absent counts as not shown, since the null-safe call compares null with
     * VISIBLE.
     */
    private fun shows(id: Int) = view(id)?.visibility == View.VISIBLE

    /**
     * Each value row is an included layout whose top_text holds the formatted reading.
     */
    private fun reading(id: Int) = view(id)!!.findViewById<TextView>(R.id.top_text).text.toString()

    /**
     * The registered address matches the one both batteries in these tests use. Clicking the
     * single list row opens the live screen for it.
     */
    private fun open(name: String, type: TabBatteryType) {
        register(TabBattery(name, "00:11:22:33:44:01", type, 1))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = controller.get().findViewById<ListView>(R.id.batteries_listview)
        waitFor { list.count == 1 }
        list.performItemClick(null, 0, 0)
        idleMain()
    }

    private fun assertReadings(soc: Int, icon: Int, vararg texts: String) {
        assertEquals(soc, (view(R.id.progress_view) as CircleProgressView).getProgress())
        val drawable = view(R.id.arc_progress_image).let { (it as ImageView).drawable }
        // createdFromResId names the drawable the icon was set from, so the check is on the chosen
        // charge icon rather than on pixels.
        assertEquals(icon, shadowOf(drawable).createdFromResId)
        val layouts = listOf(R.id.voltage_layout, R.id.current_layout, R.id.temp_layout, R.id.charging_cycle_layout,
            R.id.battery_capacity_layout, R.id.remaining_capacity_layout)
        assertEquals(texts.toList(), layouts.map { reading(it) })
    }

    @Test
    fun typeABatteryConnectsAndShowsItsReadings() {
        typeA.comeInRange()
        open(typeA.name, TabBatteryType.A)
        assertEquals("Searching for battery SMARTBAT-A1234…", (view(R.id.searching_for_battery_tv) as TextView).text)
        waitFor { shows(R.id.connected_layout) }
        // At 80 the icon is battery_full; the type B test's 20 gives battery_low.
        assertReadings(80, R.drawable.battery_full, "12.60 V", "-1.50 A", "25.0 °C", "42", "100 Ah", "50 Ah")
    }

    @Test
    fun typeBBatteryConnectsAndShowsItsReadings() {
        SmartBattery(
            "SMARTBAT-B0042", "00:11:22:33:44:01",
            mapOf(0x0D to 20, 0x09 to 25200, 0x0A to 2000, 0x08 to 123, 0x17 to 7, 0x10 to 2000, 0x0F to 1500),
            mapOf(0x0A to 1, 0x10 to 50, 0x0F to 50)
        ).comeInRange()
        open("SMARTBAT-B0042", TabBatteryType.B)
        waitFor { shows(R.id.connected_layout) }
        assertReadings(20, R.drawable.battery_low, "25.20 V", "2.00 A", "25.0 °C", "7", "100 Ah", "75 Ah")
    }

    @Test
    fun theLiveScreenOpenedWithoutABatterySearchesAndTheRingWorksWhenMadeInCode() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Switching straight to the live screen, with no battery picked from the list, leaves it
        // in the search layout.
        controller.get().switchFragment(FragmentTags.FRAGMENT_TAG_BATTERIES_CONTROL)
        idleMain()
        assertEquals(true, shows(R.id.search_battery_layout))

        // A ring built in code rather than inflated still stores and returns its progress.
        assertEquals(40, CircleProgressView(controller.get()).apply { setProgress(40) }.getProgress())
    }

    @Test
    fun batteryOutOfRangeEndsNotFoundAndRefreshFindsItOnceInRange() {
        open(typeA.name, TabBatteryType.A)
        // The battery was never brought in range, so the search has to give up. The larger limit
        // leaves time for that.
        waitFor(50_000) { shows(R.id.not_found_battery_layout) }
        assertEquals("Battery SMARTBAT-A1234 was not found.", (view(R.id.not_found_battery_tv) as TextView).text)

        typeA.comeInRange()
        // Refresh puts the screen back to searching at once. The battery is now in range, so it
        // then connects.
        view(R.id.refresh_button)!!.performClick()
        idleMain()
        assertEquals(true, shows(R.id.search_battery_layout))
        waitFor { shows(R.id.connected_layout) }
    }

    @Test
    fun droppedLinkShowsAToastAndSearchesAgain() {
        typeA.comeInRange()
        open(typeA.name, TabBatteryType.A)
        waitFor { shows(R.id.connected_layout) }

        // The link drops from the battery's side. The screen shows a toast and returns to
        // searching, then reconnects because the battery is still in range.
        typeA.dropLink()
        waitFor { ShadowToast.getLatestToast() != null }
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text
        assertEquals("Lost connection to the battery.", toast)
        assertEquals(true, shows(R.id.search_battery_layout))
        waitFor { shows(R.id.connected_layout) }
    }
}
