package com.misarex.tabli.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * Room DAO for battery entity.
 */
@Dao
abstract class TabBatteryDao {

    /**
     * Insert battery to database.
     * @param battery Battery.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(battery: TabBattery)

    /**
     * Update battery in database.
     * @param battery Battery.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun update(battery: TabBattery)

    /**
     * Delete battery from database.
     * @param name Name of battery.
     */
    @Query("DELETE FROM table_tab_battery WHERE name = :name")
    abstract fun delete(name: String)

    /**
     * Retrieve all batteries in database.
     * @return Entities of registered batteries.
     */
    @Query("SELECT * FROM table_tab_battery ORDER BY updateTimeUTC DESC")
    abstract fun getRegistered(): MutableList<TabBattery>
}
