/*
 * Tests the requirement dialogs that MainActivity shows for missing BLE support, denied location
 * or Bluetooth permissions, Bluetooth switched off, and location switched off. setUp makes every
 * requirement hold, and each test then removes one requirement through Robolectric shadows. It
 * taps Find batteries, or a registered battery, and checks the dialog's title, that the tapped
 * button closes the dialog, and what the activity requests or starts. search builds the activity
 * only once per test, so the permission tests can search a second time on the same instance and
 * reach the app settings step.
 */
package com.misarex.tabli

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.database.TabBattery
import com.misarex.tabli.database.TabBatteryType
import com.misarex.tabli.utils.PermissionUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RequirementsTest {

    /**
     * This is the same application whose shadows readyPhone sets up, so changes made through it
     * apply to the activity.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        clearDatabase()
        readyPhone()
    }

    /** Taps "Find batteries" and returns the dialog it shows, checking its text. */
    private fun search(text: Int): Dialog {
        // Later calls in the same test reuse this instance, together with its recorded permission
        // requests and started activities.
        if (!::activity.isInitialized) activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val find = activity.findViewById<View>(R.id.find_batteries_button)
        waitFor { find.visibility == View.VISIBLE }
        find.performClick()
        // No time is advanced, so each requirement dialog must show at once, before any search has
        // started.
        idleMain()
        val dialog = ShadowDialog.getLatestDialog()
        // The title's string resource identifies which requirement failed.
        assertEquals(activity.getString(text), dialog.findViewById<TextView>(R.id.dialog_title).text)
        return dialog
    }

    private fun Dialog.tap(button: Int) {
        findViewById<View>(button).performClick()
        idleMain()
        // Every button tapped through this helper is expected to dismiss its dialog.
        assertFalse(isShowing)
    }

    /**
     * nextStartedActivity takes the next started intent from the queue, so each call checks a
     * different one.
     */
    private fun assertStarted(action: String) = assertEquals(action, shadowOf(activity).nextStartedActivity.action)

    @Test
    fun missingBluetoothLeShowsADismissableDialog() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        search(R.string.bluetooth_le_support_needed_for_application).tap(R.id.dialog_confirm)
    }

    @Test
    fun missingLocationPermissionIsAskedForThenSentToTheAppSettings() {
        shadowOf(app).denyPermissions(*PermissionUtils.IN_USE_LOCATION_PERMISSIONS)
        search(R.string.location_permissions_for_tab).tap(R.id.dialog_yes)
        // The first yes asks for the permissions rather than opening settings.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PermissionUtils.IN_USE_LOCATION_REQUEST_CODE, request.requestCode)

        // The permission is still denied after the request, so a second search shows the
        // manual-enable dialog.
        search(R.string.location_permissions_enable_manually_text_tab).tap(R.id.dialog_yes)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The data is a package URI built from the app id, which opens this app's details page.
        assertEquals("package:com.misarex.tabli", settings.dataString)
    }

    @Test
    fun missingBluetoothPermissionIsAskedForThenSentToTheAppSettings() {
        shadowOf(app).denyPermissions(*PermissionUtils.BLUETOOTH_PERMISSIONS)
        search(R.string.bluetooth_permissions_tab).tap(R.id.dialog_yes)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PermissionUtils.BLUETOOTH_PERMISSION_REQUEST_CODE, request.requestCode)
        // An array comparison, so both the order and the count of the requested permissions
        // matter.
        assertArrayEquals(
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            request.requestedPermissions
        )

        // The title is the same as the first time, but this yes opens the app settings instead of
        // asking again.
        search(R.string.bluetooth_permissions_tab).tap(R.id.dialog_yes)
        assertStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    }

    @Test
    fun bluetoothOffAsksToTurnItOn() {
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter.disable()
        search(R.string.please_enable_bluetooth).tap(R.id.dialog_confirm)
    }

    @Test
    fun tappingABatteryWithLocationOffOffersTheLocationSettings() {
        // With location off, the check runs when a registered battery is tapped rather than on
        // search.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // The battery is registered before the activity is built, so the list loads it on start.
        register(TabBattery("SMARTBAT-A1234", "00:11:22:33:44:01", TabBatteryType.A, 1))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.batteries_listview)
        // The list fills asynchronously, so the test waits for its one row before clicking.
        waitFor { list.count == 1 }
        list.performItemClick(null, 0, 0)
        idleMain()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.location_is_disabled_tab), dialog.findViewById<TextView>(R.id.dialog_title).text)
        dialog.tap(R.id.dialog_yes)
        assertStarted(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    }
}
