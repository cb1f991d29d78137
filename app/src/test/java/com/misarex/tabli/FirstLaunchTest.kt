/*
 * Checks the main screen's first start. A dialog explains location access, and its confirm button
 * closes it and requests fine and coarse location with the in-use request code. A second main
 * screen set up in the same test shows no new dialog, so the explanation appears once.
 */
package com.misarex.tabli

import android.Manifest
import android.widget.TextView
import com.misarex.tabli.activity.MainActivity
import com.misarex.tabli.utils.PermissionUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {

    @Test
    fun locationExplanationShowsOnceAndItsOkAsksForLocation() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(
            activity.getString(R.string.location_permissions_request_always_explanation_tab),
            dialog.findViewById<TextView>(R.id.dialog_title).text
        )

        // The confirm click both dismisses the dialog and asks for the permissions, in that order
        // of checks.
        dialog.findViewById<TextView>(R.id.dialog_confirm).performClick()
        assertFalse(dialog.isShowing)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PermissionUtils.IN_USE_LOCATION_REQUEST_CODE, request.requestCode)
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions
        )

        // If the second setup had shown a dialog, the latest dialog would no longer be the first
        // one.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
