/*
 * Pairs a command type with its request bytes, a fetch-frequency flag and a mutable updated
 * marker.
 */
package com.misarex.tabli.tab

class TabCommand(val type: TabCommandType, val command: ByteArray, val fetchFrequently: Boolean = true) {
    var updated = false
}
