package com.misarex.tabli.bluetooth

/**
 * Represents the status of Bluetooth connection.
 */
enum class BleConnectionStatus {
    /**
     * Searching for device
     */
    SEARCHING,
    /**
     * Could not find device
     */
    NOT_FOUND,
    /**
     * Device is not connected
     */
    DISCONNECTED,
    /**
     * Connecting to device
     */
    CONNECTING,
    /**
     * Discovering device services
     */
    DISCOVERING_SERVICES,
    /**
     * Device is connected and discovered and ready for communication
     */
    CONNECTED
}
