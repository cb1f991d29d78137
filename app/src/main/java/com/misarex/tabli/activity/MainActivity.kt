/*
 * Hosts the bottom navigation screens. Each menu choice or settings tap becomes a tag that
 * BackstackManager uses to swap the fragment. Back presses pop that manager, and the whole task
 * closes once it returns null. On the very first open, a dialog explains location access in
 * wording chosen by Android version, and its OK button requests while-in-use location permission.
 * Permission results are passed to any registered listeners, whose set is locked on every access.
 */
package com.misarex.tabli.activity

import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.misarex.tabli.R
import com.misarex.tabli.TabApp
import com.misarex.tabli.fragment.helper.BackstackManager
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_BATTERIES
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_HELP
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_SETTINGS
import com.misarex.tabli.fragment.helper.FragmentTags.Companion.FRAGMENT_TAG_TAB
import com.misarex.tabli.utils.Constants.data.PORTRAIT_ORIENTATION_LOCK
import com.misarex.tabli.utils.PermissionResultListener
import com.misarex.tabli.utils.PermissionUtils
import com.misarex.tabli.utils.ui.OkDialog

/**
 * Main activity hosting the bottom navigation fragments
 */
class MainActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    // Core
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var application: TabApp
    private lateinit var backstackManager: BackstackManager
    /**
     * A set, so registering the same listener twice still calls it once per result.
     */
    private val permissionResultListeners = mutableSetOf<PermissionResultListener>()

    // Views
    private lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var toolBar: Toolbar
    private lateinit var settingsButton: ImageView
    private lateinit var backButton: LinearLayout


    companion object {
        private val TAG = MainActivity::class.java.name
        private const val FIRST_OPEN = "first_app_open"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.TabTheme)
        setContentView(R.layout.activity_main)
        application = getApplication() as TabApp
        sharedPrefs = application.sharedPreferences

        // The default is false here but true in LauncherActivity, so with no stored value the
        // splash is portrait-locked while this screen may rotate.
        if (sharedPrefs.getBoolean(PORTRAIT_ORIENTATION_LOCK, false)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        bottomNavigationView = findViewById(R.id.bottom_navigation)
        bottomNavigationView.setOnNavigationItemSelectedListener(this)
        toolBar = findViewById(R.id.toolbar)
        settingsButton = findViewById(R.id.icon_settings)
        backButton = findViewById(R.id.ll_back)
        backstackManager = BackstackManager(supportFragmentManager)

        // The batteries screen is the start screen and is requested on every onCreate.
        switchFragment(FRAGMENT_TAG_BATTERIES)

        // A missing key counts as a first open. The flag is committed synchronously right after
        // the dialog is shown, before the user taps OK, so the dialog never appears again even if
        // it is dismissed some other way.
        if (sharedPrefs.getBoolean(FIRST_OPEN, true)) {
            // From Android 10 (Q) background location is a separate permission, so each version
            // gets its own explanation text.
            val message = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                R.string.location_permissions_request_always_explanation_tab_below_q
            } else {
                R.string.location_permissions_request_always_explanation_tab
            }
            runOnUiThread {
                OkDialog(
                    this,
                    getString(message),
                    getString(R.string.ok)
                ).let {
                    it.show()
                    // The permission request is made only when OK is tapped, not when the dialog
                    // appears.
                    it.setButtonClickListener {
                        PermissionUtils.askForLocationWhileInUsePermissions(this)
                    }
                }
            }
            val prefsEditor = sharedPrefs.edit()
            prefsEditor.putBoolean(FIRST_OPEN, false)
            prefsEditor.commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, but setOnClickListener replaces the previous listener, so taps are
        // never handled twice.
        setUI()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onBackPressed() {
        // A null result is taken to mean there is nothing left to go back to, and the app's whole
        // task is finished instead of popping.
        val current = backstackManager.popFragment()
        if (current == null) {
            application.closeApp(this)
        } else {
            // Returning to the start screen hides the back arrow and shows the settings icon
            // again.
            if (current == FRAGMENT_TAG_BATTERIES) {
                runOnUiThread {
                    backButton.visibility = View.GONE
                    settingsButton.visibility = View.VISIBLE
                }
            }
            // The framework back handling still runs after BackstackManager has updated its own
            // record.
            super.onBackPressed()
        }
    }

    /**
     * With no arguments, Bundle.EMPTY is passed, so the manager always receives a non-null bundle.
     */
    fun switchFragment(tag: String) {
        Log.i(tag, "Switching fragment to: $tag")
        backstackManager.setCurrentFragment(tag, Bundle.EMPTY)
        Log.i(tag, "Successfully switched fragment to: $tag")
    }

    fun switchFragment(tag: String, bundle: Bundle) {
        Log.i(tag, "Switching fragment to: $tag")
        backstackManager.setCurrentFragment(tag, bundle)
        Log.i(tag, "Successfully switched fragment to: $tag")
    }

    private fun setUI() {
        settingsButton.setOnClickListener {
            switchFragment(FRAGMENT_TAG_SETTINGS)
        }
        backButton.setOnClickListener {
            onBackPressed()
        }
    }

    fun showSettings(show: Boolean) {
        // View updates are skipped once the activity is finishing, and runOnUiThread lets callers
        // on other threads use these methods.
        if (isFinishing) return
        runOnUiThread { settingsButton.visibility = if (show) View.VISIBLE else View.GONE }
    }

    fun showBackButton(show: Boolean) {
        if (isFinishing) return
        runOnUiThread { backButton.visibility = if (show) View.VISIBLE else View.GONE }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        Log.d(TAG, "onNavigationItemSelected(): $item")
        when (item.itemId) {
            R.id.nav_batteries -> {
                switchFragment(FRAGMENT_TAG_BATTERIES)
            }
            R.id.nav_tab -> {
                switchFragment(FRAGMENT_TAG_TAB)
            }
            R.id.nav_help -> {
                switchFragment(FRAGMENT_TAG_HELP)
            }
        }
        // Returning true for any id, including unmatched ones, marks the tapped item as selected.
        return true
    }

    fun addPermissionResultListener(listener: PermissionResultListener) {
        synchronized(permissionResultListeners) {
            permissionResultListeners.add(listener)
        }
    }

    fun removePermissionResultListener(listener: PermissionResultListener) {
        synchronized(permissionResultListeners) {
            permissionResultListeners.remove(listener)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        synchronized(permissionResultListeners) {
            // An empty result array, as for a cancelled request, notifies no one. Otherwise only
            // the first grant result is forwarded, so listeners see one outcome even when several
            // permissions were requested.
            if (grantResults.isNotEmpty()) {
                permissionResultListeners.forEach {
                    it.onResult(requestCode, grantResults[0])
                }
            }
        }
    }
}
