/*
 * Base for fragments that depend on Bluetooth LE and location. onCreateView must run first: it
 * casts and stores the host MainActivity and the TabApp application, and loads the localized
 * messages. checkForError then reports whether any requirement is unmet, and openErrorDialog hands
 * those stored messages to the PhoneUtils handlers so the user is prompted about the first failing
 * requirement.
 */
package com.misarex.tabli.fragment.batteries

import android.content.pm.PackageManager

import androidx.fragment.app.Fragment

import com.misarex.tabli.R
import com.misarex.tabli.TabApp
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.utils.PermissionUtils
import com.misarex.tabli.utils.PhoneUtils
import com.misarex.tabli.utils.ui.OkDialog

open class BatteriesBaseFragment : Fragment() {

    /**
     * Each of these fields is set only in onCreateView; reading one before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainActivity: MainActivity
    private lateinit var application: TabApp
    private lateinit var locationServicesText: String
    private lateinit var locationPermissionText: String
    private lateinit var locationPermissionDeniedText: String
    private lateinit var bleNotSupportedText: String

    /**
     * Because showSettings has a default value and showBackButton does not, callers either pass
     * both arguments or name showBackButton.
     */
    fun onCreateView(showSettings: Boolean = false, showBackButton: Boolean) {
        mainActivity = activity as MainActivity
        // This TabApp reference provides the bluetoothManager that both checkForError and
        // openErrorDialog query.
        application = activity?.application as TabApp
        mainActivity.showSettings(showSettings)
        mainActivity.showBackButton(showBackButton)

        // These messages are stored so that openErrorDialog can pass them to the PhoneUtils
        // handlers without looking them up again.
        locationServicesText = mainActivity.getString(R.string.location_is_disabled_tab)
        locationPermissionText = mainActivity.getString(R.string.location_permissions_for_tab)
        locationPermissionDeniedText = mainActivity.getString(R.string.location_permissions_enable_manually_text_tab)
        bleNotSupportedText = mainActivity.getString(R.string.bluetooth_le_support_needed_for_application)
    }

    fun checkForError(): Boolean {
        // True when any requirement is unmet: BLE support, location permission, Bluetooth
        // permission, Bluetooth being on, or location services being on.
        return !application.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                || !PermissionUtils.isLocationInUsePermissionEnabled(mainActivity)
                || !PermissionUtils.isBluetoothPermissionEnabled(mainActivity)
                || !application.bluetoothManager.isBluetoothOn()
                || !PhoneUtils.areLocationServicesEnabled(mainActivity)
    }

    // Walks through the requirements in order and stops at the first one whose handler reports a problem.
    fun openErrorDialog() {
        if (!PhoneUtils.handleBluetoothSupport(application, mainActivity, bleNotSupportedText)) return
        if (!PhoneUtils.handleLocationInUsePermissionsDialog(mainActivity, locationPermissionDeniedText, locationPermissionText)) return
        // This uses the fragment's own getString, so the fragment must still be attached. The same
        // text serves as both message arguments.
        val bluetoothPermissionText = getString(R.string.bluetooth_permissions_tab)
        if (!PhoneUtils.handleBluetoothPermissionsDialog(mainActivity, bluetoothPermissionText, bluetoothPermissionText)) return
        // A Bluetooth-off result does not return early. The OK dialog is posted to the UI thread,
        // and execution continues to the location-services handling below.
        if (!application.bluetoothManager.isBluetoothOn()) {
            mainActivity.runOnUiThread {
                OkDialog(mainActivity, mainActivity.getString(R.string.please_enable_bluetooth), mainActivity.getString(R.string.ok)).show()
            }
        }
        // This runs whether or not Bluetooth is on.
        PhoneUtils.handleLocationServices(mainActivity, locationServicesText)
    }
}
