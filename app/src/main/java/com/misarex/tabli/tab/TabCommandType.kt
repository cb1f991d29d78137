/*
 * Lists the battery readings that a TabCommand can request, one value per queued command.
 */
package com.misarex.tabli.tab

enum class TabCommandType {
    SOC, VOLTAGE, CURRENT, TEMPERATURE, REMAINING_CAPACITY, FULL_CAPACITY, CHARGING_CYCLE_COUNT, DESIGN_CAPACITY, AVERAGE_TIME_TO_EMPTY, AVERAGE_TIME_TO_FULL, SERIAL_NUMBER, MANUFACTURER_DATE
}
