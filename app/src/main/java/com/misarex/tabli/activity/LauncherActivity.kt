/*
 * Splash screen that applies either the stored language or the device language, and saves that
 * choice on first launch. After 500 ms it opens MainActivity and finishes itself. Orientation
 * follows the portrait lock preference, which defaults to locked here when the key was never
 * written.
 */
package com.misarex.tabli.activity

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.misarex.tabli.R
import com.misarex.tabli.TabApp
import com.misarex.tabli.utils.Constants.data.LANGUAGE_SELECTED
import com.misarex.tabli.utils.Constants.data.PORTRAIT_ORIENTATION_LOCK
import com.misarex.tabli.utils.PhoneUtils
import java.util.Locale

class LauncherActivity : AppCompatActivity() {

    //Core
    private lateinit var sharedPref: SharedPreferences
    private lateinit var application: TabApp
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.TabTheme)
        setContentView(R.layout.activity_launcher)
        application = getApplication() as TabApp
        sharedPref = application.sharedPreferences

        if (sharedPref.getBoolean(PORTRAIT_ORIENTATION_LOCK, true)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun onResume() {
        super.onResume()
        val selectedLanguage = sharedPref.getString(LANGUAGE_SELECTED, null)
        val currentLanguage: String = Locale.getDefault().language.substring(0, 2).trim()
        // Records which language was just applied, and stays null when the stored language already
        // matches the device.
        var localeChanged: String? = null

        // check if a language is selected in shared preferences or not
        if (selectedLanguage != null && selectedLanguage != currentLanguage) {
            PhoneUtils.setLocale(selectedLanguage, this)
            localeChanged = selectedLanguage
        } else if (selectedLanguage == null) {
            PhoneUtils.setLocale(currentLanguage, this)
            localeChanged = currentLanguage
        }

        // change language on the very first app launch
        if (selectedLanguage != localeChanged && localeChanged != null) {
            val editor = sharedPref.edit()
            editor.putString(LANGUAGE_SELECTED, localeChanged)
            editor.apply()
        }

        // open the main screen after a short delay
        handler.postDelayed({

            val intent = Intent(this, MainActivity::class.java)
            intent.flags = 0
            startActivity(intent)
            // Finishing the splash keeps it off the back stack, so back from MainActivity does not
            // return here.
            finish()

        }, 500)
    }

    override fun onPause() {
        super.onPause()
        // onResume posts the delayed start again.
        handler.removeCallbacksAndMessages(null)
    }
}
