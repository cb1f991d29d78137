package com.misarex.tabli.database

/**
 * Data Access Layer for database.
 */
class Dal {
    private val batteryDao: TabBatteryDao

    constructor(database: TabDatabase) {
        this.batteryDao = database.batteryDao()
    }

    /**
     * Insert battery to database.
     * @param battery Battery.
     */
    fun insertBattery(battery: TabBattery) {
        // Inserting a battery whose name already exists replaces that row.
        batteryDao.insert(battery)
    }

    /**
     * Retrieve all batteries in database.
     * @return Entities of registered batteries.
     */
    fun getRegisteredBatteries(): MutableList<TabBattery> {
        return batteryDao.getRegistered()
    }

    /**
     * Delete battery from database.
     * @param battery Battery.
     */
    fun deleteBattery(battery: TabBattery) {
        // Deletion matches by name only, since name is the primary key; address, type and update
        // time are ignored.
        batteryDao.delete(battery.name)
    }
}
