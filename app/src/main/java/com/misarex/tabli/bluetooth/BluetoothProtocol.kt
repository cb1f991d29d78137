package com.misarex.tabli.bluetooth

import java.util.UUID

/**
 * Bluetooth protocol.
 * @property serviceUUID Service UUID.
 * @property writeCharacteristics Set of write characteristics.
 * @property readCharacteristics Set of read characteristics.
 * @property bluetoothTransportType Bluetooth transport type.
 */
class BluetoothProtocol(
    val serviceUUID: UUID,
    val writeCharacteristics: Set<UUID>,
    val readCharacteristics: Set<UUID>,
    val bluetoothTransportType: Int
)
