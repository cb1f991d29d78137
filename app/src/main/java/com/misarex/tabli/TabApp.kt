/*
 * Builds the app-wide shared objects once per process: preferences, a BluetoothManager given a
 * reference back to this application, a TABController built on that same manager instance, the
 * database access layer and crash reporting. Activities reach these lateinit fields by casting
 * getApplication() to TabApp. Application.onCreate runs before any activity is created, so the
 * fields are set before activities read them.
 */
package com.misarex.tabli

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.misarex.tabli.bluetooth.BluetoothManager
import com.misarex.tabli.database.Dal
import com.misarex.tabli.database.TabDatabase
import com.misarex.tabli.tab.TABController

class TabApp : Application() {

    private val TAG = "TabApp"

    lateinit var dal: Dal
    lateinit var tabController: TABController
    lateinit var sharedPreferences: SharedPreferences
    lateinit var bluetoothManager: BluetoothManager


    override fun onCreate() {
        super.onCreate()
        sharedPreferences = this.getSharedPreferences("sharedPrefs", MODE_PRIVATE)
        bluetoothManager = BluetoothManager()
        bluetoothManager.setApplication(this)
        initController(bluetoothManager)
        initDatabase()
        initExceptionHandler()
    }

    override fun onTerminate() {
        Log.w(TAG, "MoverApp terminated!")
        super.onTerminate()
    }

    fun closeApp(activity: Activity) {
        activity.finishAffinity()
    }

    private fun initController(bluetoothManager: BluetoothManager) {
        tabController = TABController(bluetoothManager)
    }

    private fun initDatabase() {
        // The !! makes startup throw if getDatabase returns null, so dal is never left unset while
        // the app runs.
        TabDatabase.getDatabase(this.applicationContext, "TabDatabase.db")!!.let {
            dal = Dal(it)
        }
    }

    private fun initExceptionHandler() {
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance()
            .setCrashlyticsCollectionEnabled(true)
        FirebaseCrashlytics.getInstance().sendUnsentReports()
    }
}
