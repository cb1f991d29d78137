/*
 * Holds one set of battery readings. Every field is a nullable var that defaults to null, so any
 * subset of them may be set, and toString turns the whole set into one space-separated line of
 * name and value pairs.
 */
package com.misarex.tabli.tab

/**
 * As a data class it still gets equals, hashCode and copy over all twelve properties; only
 * toString is replaced.
 */
data class TABBatteryValue(
    var soc: Int? = null,
    var voltage: Double? = null,
    var current: Double? = null,
    var temperature: Double? = null,

    var chargingCycles: Int? = null,
    var batteryCapacity: Int? = null,
    var remainingCapacity: Int? = null,
    var averageTimeToEmpty: Double? = null,
    var averageTimeToFull: Double? = null,

    var serialNumber: Int? = null,
    var designCapacity: Int? = null,
    var manufacturerDate: Int? = null
) {
    /**
     * Each field is written as its name followed by its value, in declaration order; an unset
     * field prints as null, as in "soc 80 voltage null".
     */
    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("soc ")
        stringBuilder.append(soc)
        stringBuilder.append(" voltage ")
        stringBuilder.append(voltage)
        stringBuilder.append(" current ")
        stringBuilder.append(current)
        stringBuilder.append(" temperature ")
        stringBuilder.append(temperature)
        stringBuilder.append(" chargingCycles ")
        stringBuilder.append(chargingCycles)
        stringBuilder.append(" batteryCapacity ")
        stringBuilder.append(batteryCapacity)
        stringBuilder.append(" remainingCapacity ")
        stringBuilder.append(remainingCapacity)
        stringBuilder.append(" averageTimeToEmpty ")
        stringBuilder.append(averageTimeToEmpty)
        stringBuilder.append(" averageTimeToFull ")
        stringBuilder.append(averageTimeToFull)
        stringBuilder.append(" serialNumber ")
        stringBuilder.append(serialNumber)
        stringBuilder.append(" designCapacity ")
        stringBuilder.append(designCapacity)
        stringBuilder.append(" manufacturerDate ")
        stringBuilder.append(manufacturerDate)
        // The result always ends with a trailing space.
        stringBuilder.append(" ")
        return stringBuilder.toString()
    }
}
