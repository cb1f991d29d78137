package com.misarex.tabli.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * Table entity which represents a battery.
 * @property name Battery name.
 * @property address Address.
 * @property type Battery type.
 * @property updateTimeUTC Time of update to database in UTC.
 */
@Entity(tableName = "table_tab_battery")
data class TabBattery(
    @PrimaryKey
    @ColumnInfo(name = "name")
    val name: String,
    @ColumnInfo(name = "address")
    val address: String,
    @ColumnInfo(name = "type")
    val type: TabBatteryType,
    @ColumnInfo(name = "updateTimeUTC")
    val updateTimeUTC: Long
) : Serializable
