/*
 * Callback interface for receiving a changed TABBatteryValue.
 */
package com.misarex.tabli.tab

interface TABValueListener {
    fun onValueChange(value: TABBatteryValue)
}
