/*
 * Defines the Room database that holds the battery table and hands out one shared instance, built
 * lazily under double-checked locking. Callers reach the table through the DAO it returns.
 */
package com.misarex.tabli.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room database for TAB application.
 */
@Database(entities = [TabBattery::class], version = 1, exportSchema = false)
abstract class TabDatabase : RoomDatabase() {
    companion object {
        @Volatile
        private var INSTANCE: TabDatabase? = null

        /**
         * Migrates from version 0 to 1 by creating the battery table with the same columns as the
         * entity, and skips creation if the table already exists.
         */
        val MIGRATION_0_1: Migration = object : Migration(0, 1) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("BEGIN TRANSACTION;")
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `table_tab_battery` "
                            + "(`name` TEXT NOT NULL PRIMARY KEY,"
                            + "`address` TEXT NOT NULL,"
                            + "`type` TEXT NOT NULL,"
                            + "`updateTimeUTC` INTEGER NOT NULL);"
                )
                database.execSQL("COMMIT")
            }
        }

        /**
         * Create or retrieve persisting database instance.
         * @param context Context.
         * @param dbName Database name.
         * @return Database instance.
         */
        fun getDatabase(context: Context, dbName: String): TabDatabase? {
            // The first check skips locking once the instance is built. The second check inside
            // the lock stops two threads that both saw null from building it twice.
            if (INSTANCE == null) {
                synchronized(TabDatabase::class.java) {
                    if (INSTANCE == null) {
                        // Using applicationContext keeps the singleton from holding on to the
                        // caller's context.
                        INSTANCE = Room.databaseBuilder(
                            context.applicationContext,
                            TabDatabase::class.java, dbName
                        ).addMigrations(MIGRATION_0_1).build()
                    }
                }
            }
            return INSTANCE
        }
    }

    /**
     * Retrieve battery DAO.
     * @return Battery DAO.
     */
    abstract fun batteryDao(): TabBatteryDao
}
