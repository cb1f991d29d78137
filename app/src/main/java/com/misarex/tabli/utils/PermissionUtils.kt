/*
 * Checks and requests the app's location and Bluetooth runtime permissions through static helpers.
 * The Bluetooth set is picked once from the running SDK level, and below Android S the Bluetooth
 * helpers neither prompt nor check, reporting the permission as enabled. Both request helpers
 * first store false in the private preference file under the first permission of their set, which
 * isFirstTimeAskingPermissions reads to tell whether that set was ever requested. Results come
 * back asynchronously to the activity's permission callback, keyed by the two request codes.
 */
package com.misarex.tabli.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat

class PermissionUtils {
    companion object {
        private val TAG = "PermissionUtils"
        const val IN_USE_LOCATION_REQUEST_CODE = 1337
        const val BLUETOOTH_PERMISSION_REQUEST_CODE = 1339
        private const val PREFS_FILE_NAME = "preference"
        var IN_USE_LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        var BLUETOOTH_PERMISSIONS: Array<String> =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                arrayOf(Manifest.permission.BLUETOOTH_ADMIN)
            } else {
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            }

        /**
         * Returns true only when every permission checks as granted, so an empty array gives true,
         * and a throw from any check returns false at once. For example, with one granted
         * permission followed by one denied, granted becomes false on the second pass and stays
         * false.
         */
        fun arePermissionsGranted(context: Context, permissions: Array<String>): Boolean {
            var granted = true
            for (permission in permissions) {
                val checkResult = try {
                    ActivityCompat.checkSelfPermission(context, permission)
                } catch (throwable: Throwable) {
                    Log.e(TAG, "Error checking for permission $permission", throwable)
                    return false
                }
                granted = granted && (checkResult == PackageManager.PERMISSION_GRANTED)
            }
            return granted
        }

        /**
         * This defaults to true, so it stays true until a request helper has written false under
         * this exact key, and those helpers only ever write the first permission of each set.
         */
        fun isFirstTimeAskingPermissions(context: Context, permission: String): Boolean {
            return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(permission, true)
        }

        fun askForLocationWhileInUsePermissions(activity: Activity) {
            // Recorded so that isFirstTimeAskingPermissions tells a later denial from a first ask.
            activity.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean(IN_USE_LOCATION_PERMISSIONS[0], false).apply()
            ActivityCompat.requestPermissions(
                activity,
                IN_USE_LOCATION_PERMISSIONS,
                IN_USE_LOCATION_REQUEST_CODE
            )
        }

        fun isLocationInUsePermissionEnabled(context: Context): Boolean {
            return arePermissionsGranted(context, IN_USE_LOCATION_PERMISSIONS)
        }

        fun askForBluetoothPermissions(activity: Activity) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                return
            // Only BLUETOOTH_SCAN, the first element of the set, is recorded as asked.
            activity.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean(BLUETOOTH_PERMISSIONS[0], false).apply()
            ActivityCompat.requestPermissions(
                activity,
                BLUETOOTH_PERMISSIONS,
                BLUETOOTH_PERMISSION_REQUEST_CODE
            )
        }

        fun isBluetoothPermissionEnabled(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                return true
            return arePermissionsGranted(context, BLUETOOTH_PERMISSIONS)
        }
    }
}
