package com.misarex.tabli

import android.os.Looper
import com.misarex.tabli.database.TabDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Moves the main looper's clock on by [ms], running what falls due. */
fun idleMain(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper while background work lands on it, until [done] holds. */
fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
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
