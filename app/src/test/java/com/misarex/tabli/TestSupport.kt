package com.misarex.tabli

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import com.misarex.tabli.database.TabBattery
import com.misarex.tabli.utils.PermissionUtils
import com.misarex.tabli.database.TabDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Moves the main looper's clock on by [ms], running what falls due. */
fun idleMain(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper while background work lands on it, until [done] holds. */
fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "Condition not met within $timeoutMs ms" }
        Thread.sleep(5)
    }
}

/** TabDatabase keeps one instance per process, so each test starts from empty tables. */
fun clearDatabase() {
    Thread { TabDatabase.getDatabase(RuntimeEnvironment.getApplication(), "TabDatabase.db")!!.clearAllTables() }
        .apply { start(); join() }
}

/** A phone with BLE, Bluetooth on, location on and the app's permissions granted. */
fun readyPhone() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(app).grantPermissions(*PermissionUtils.IN_USE_LOCATION_PERMISSIONS, *PermissionUtils.BLUETOOTH_PERMISSIONS)
    (app.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter.enable()
    shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
}

/** Registers [batteries] as the app does, with the first one the newest. */
fun register(vararg batteries: TabBattery) {
    val dal = (RuntimeEnvironment.getApplication() as TabApp).dal
    Thread { batteries.forEach { dal.insertBattery(it) } }.apply { start(); join() }
}

/** Fails when a protocol polling or write-queue thread outlives the screen that started it. */
fun assertNoPollingLeft() = waitFor {
    Thread.getAllStackTraces().values.none { trace ->
        trace.any { it.className.startsWith("com.misarex.tabli.tab.TABProtocol") || it.className.endsWith("WriteTaskQueue") }
    }
}
