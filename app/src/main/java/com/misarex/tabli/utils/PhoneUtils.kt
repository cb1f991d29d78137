/*
 * Gates location and Bluetooth features and switches the app locale for the Tabli activities. Each
 * handle method checks one condition and returns true when it already holds; otherwise it posts a
 * dialog to the UI thread and returns false at once, so the caller must stop and wait. A Yes
 * answer in those dialogs leads either to a system settings screen or to a new permission request
 * through PermissionUtils. When a PermissionResultListener is given, it is registered on
 * MainActivity just before the request so it can receive the result.
 */
package com.misarex.tabli.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.misarex.tabli.R
import com.misarex.tabli.TabApp
import com.misarex.tabli.activity.LauncherActivity
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.utils.ui.OkDialog
import com.misarex.tabli.utils.ui.ResponseListener
import com.misarex.tabli.utils.ui.YesNoDialog
import java.util.Locale

class PhoneUtils {

    companion object {

        /**
         * Changes the locale on this activity's Resources configuration in place, for example lang
         * "de" gives Locale("de"); views that are already inflated keep their old strings unless
         * refresh is true.
         */
        fun setLocale(lang: String, activity: Activity, refresh: Boolean = false) {
            val myLocale = Locale(lang)
            val resources = activity.resources
            val dm = resources.displayMetrics
            val conf = resources.configuration
            conf.locale = myLocale
            resources.updateConfiguration(conf, dm)
            // Restarting through LauncherActivity recreates the screens, so every string is loaded
            // again under the new configuration.
            if (refresh) {
                val launcherIntent = Intent(activity, LauncherActivity::class.java)
                activity.finish()
                activity.startActivity(launcherIntent)
            }
        }

        /**
         * Returns true at once when the while-in-use location permission is granted; otherwise it
         * shows one of two dialogs and returns false. The check uses the first entry of
         * IN_USE_LOCATION_PERMISSIONS.
         */
        fun handleLocationInUsePermissionsDialog(mainActivity: MainActivity, deniedText: String, enableText: String, permissionListener: PermissionResultListener? = null): Boolean {
            // Check if permission has been granted.
            if (!PermissionUtils.isLocationInUsePermissionEnabled(mainActivity)) {
                // Check if this is the first time asking for permissions:
                if (!PermissionUtils.isFirstTimeAskingPermissions(mainActivity, PermissionUtils.IN_USE_LOCATION_PERMISSIONS[0])) {
                    // Used when PermissionUtils reports this is not the first request; Yes opens
                    // the app's system details screen rather than asking again.
                    val yesNoDialog = YesNoDialog(
                        mainActivity,
                        deniedText,
                        object : ResponseListener {
                            override fun response(answer: Boolean) {
                                if (answer) {
                                    // Open Tabli settings
                                    openApplicationDetails(mainActivity)
                                }
                            }
                        })
                    // Setting the texts and showing the dialog are posted to the UI thread, and
                    // runOnUiThread runs the block immediately if the caller is already on it.
                    mainActivity.runOnUiThread {
                        // The No button reads "ok" and the Yes button reads "enable"; only Yes
                        // leads to any action.
                        yesNoDialog.setNoText(mainActivity.getString(R.string.ok))
                        yesNoDialog.setYesText(mainActivity.getString(R.string.enable))
                        yesNoDialog.show()
                    }
                } else {
                    // First-request branch: Yes starts the system permission request.
                    val yesNoDialog = YesNoDialog(
                        mainActivity,
                        enableText,
                        object : ResponseListener {
                            override fun response(answer: Boolean) {
                                if (answer) {
                                    // Ask for permission again
                                    if (permissionListener != null) {
                                        // The listener is added before the request so it is in
                                        // place when the result comes back; it is added again on
                                        // every Yes tap and never added if the user declines.
                                        mainActivity.addPermissionResultListener(permissionListener)
                                    }
                                    PermissionUtils.askForLocationWhileInUsePermissions(mainActivity)
                                }
                            }
                        })
                    mainActivity.runOnUiThread {
                        yesNoDialog.setNoText(mainActivity.getString(R.string.ok))
                        yesNoDialog.setYesText(mainActivity.getString(R.string.enable))
                        yesNoDialog.show()
                    }
                }

                // False means the dialog is pending, not that the permission was refused; the
                // outcome arrives later through the listener or the settings screen.
                return false
            }

            return true
        }

        /**
         * Check if location services are enabled.
         * @return true if location is set and ready.
         */
        fun handleLocationServices(mainActivity: MainActivity, text: String): Boolean {
            // Only checked from SDK 26 and up.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !areLocationServicesEnabled(mainActivity)) {
                // Yes sends the user to the system location source settings; No only closes the
                // dialog.
                val yesNoDialog = YesNoDialog(mainActivity, text,
                    object : ResponseListener {
                        override fun response(answer: Boolean) {
                            if (answer) {
                                // Open location settings
                                openLocationSettings(mainActivity)
                            }

                        }
                    })
                mainActivity.runOnUiThread {
                    yesNoDialog.setNoText(mainActivity.getString(R.string.ok))
                    yesNoDialog.setYesText(mainActivity.getString(R.string.enable))
                    yesNoDialog.show()
                }

                // False while location services are off, so the caller must check again after the
                // user returns.
                return false
            }

            return true
        }

        /**
         * Make sure BLE is supported, or if not, show a dialog.
         * @return true if BLE is supported.
         */
        fun handleBluetoothSupport(application: TabApp, mainActivity: MainActivity, notSupportedText: String): Boolean {
            // Check if BLE supported
            if (!application.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Device doesn't support BLE, show a dismissable dialog.
                val okDialog =
                    OkDialog(mainActivity,
                        notSupportedText,
                        mainActivity.getString(R.string.dismiss))
                // This dialog offers only dismissal, so there is no recovery path and the caller
                // should treat false as final.
                mainActivity.runOnUiThread { okDialog.show() }
                return false
            }

            return true
        }

        /**
         * Works like handleLocationInUsePermissionsDialog but for Bluetooth, using the first entry
         * of BLUETOOTH_PERMISSIONS. Below API 31 it returns true without checking, because
         * Bluetooth runtime permissions only exist from that level.
         */
        fun handleBluetoothPermissionsDialog(mainActivity: MainActivity, deniedText: String, enableText: String, permissionListener: PermissionResultListener? = null): Boolean {
            // Check bluetooth permissions (SDK 31 and up)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!PermissionUtils.isBluetoothPermissionEnabled(mainActivity)) {
                    // Check if this is the first time asking for permissions:
                    if (!PermissionUtils.isFirstTimeAskingPermissions(mainActivity, PermissionUtils.BLUETOOTH_PERMISSIONS[0])) {
                        val yesNoDialog = YesNoDialog(
                            mainActivity,
                            deniedText,
                            object : ResponseListener {
                                override fun response(answer: Boolean) {
                                    if (answer) {
                                        // Open Tabli settings
                                        openApplicationDetails(mainActivity)
                                    }

                                }
                            })
                        mainActivity.runOnUiThread {
                            yesNoDialog.setNoText(mainActivity.getString(R.string.ok))
                            yesNoDialog.setYesText(mainActivity.getString(R.string.enable))
                            yesNoDialog.show()
                        }
                    } else {
                        val yesNoDialog = YesNoDialog(
                            mainActivity,
                            enableText,
                            object : ResponseListener {
                                override fun response(answer: Boolean) {
                                    if (answer) {
                                        // Ask for permission again
                                        if (permissionListener != null) {
                                            mainActivity.addPermissionResultListener(permissionListener)
                                        }
                                        // Any registered listener is expected to receive the
                                        // result of this request through MainActivity.
                                        PermissionUtils.askForBluetoothPermissions(mainActivity)
                                    }

                                }
                            })
                        mainActivity.runOnUiThread {
                            yesNoDialog.setNoText(mainActivity.getString(R.string.ok))
                            yesNoDialog.setYesText(mainActivity.getString(R.string.enable))
                            yesNoDialog.show()
                        }
                    }

                    // Returned only on API 31 and above when the permission is missing.
                    return false
                }
            }

            return true
        }

        /**
         * Builds a "package:<packageName>" URI so the settings screen opens on this app's own
         * entry; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
         */
        fun openApplicationDetails(activity: Activity) {
            val i = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                data = Uri.fromParts("package", activity.packageName, null)
            }
            activity.startActivity(i)
        }

        fun openLocationSettings(activity: Activity) {
            // Unlike openApplicationDetails, this intent carries no data and no flags.
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))//create intent and call startActivity()
        }

        /**
         * A missing location service (the as? cast gives null) counts as disabled;
         * LocationManagerCompat.isLocationEnabled deals with differences between API levels.
         */
        fun areLocationServicesEnabled(context: Context): Boolean {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (locationManager == null) {
                return false
            }

            return LocationManagerCompat.isLocationEnabled(locationManager)
        }
    }
}
