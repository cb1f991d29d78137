package com.misarex.tabli.bluetooth

import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid

/**
 * Listener for BLE detection events.
 */
interface BleDetectionListener {
    /**
     * Called when a Bluetooth device is detected.
     * @param device Detected device.
     * @param serviceUuids List of service UUIDs provided by the device.
     * @param deviceName Device name.
     * @param manufacturerData Manufacturer specific data.
     */
    fun onBleDeviceDetection(
        device: BluetoothDevice,
        serviceUuids: List<ParcelUuid>,
        deviceName: String?,
        manufacturerData: ByteArray?
    )
}
