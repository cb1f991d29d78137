package com.misarex.tabli.bluetooth

/**
 * Listener for Bluetooth connection status events.
 */
interface BluetoothConnectionListener {
    /**
     * Called when connection status is changed.
     * @param status New status.
     */
    fun onConnectionChange(status: BleConnectionStatus)
}
