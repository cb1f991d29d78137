/*
 * Describes the type-A battery protocol for the shared TABProtocol base. It supplies fixed
 * register keys, a command list, and the Bluetooth service plus two read characteristics used when
 * connecting. The init block fills tabCommands once from the command getters, using resourceCode
 * derived from the battery name. If the controller is already connected when the object is
 * created, polling starts at once; otherwise it is left to the base class.
 */
package com.misarex.tabli.tab

import android.bluetooth.BluetoothDevice
import com.misarex.tabli.bluetooth.BleConnectionStatus
import com.misarex.tabli.bluetooth.BluetoothProtocol
import java.util.UUID

class TABProtocolTypeA(private val controller: TABController,
                       private val batteryName: String): TABProtocol(controller) {

    /**
     * These two-character keys override TABProtocol's keys. They are plain initialized properties,
     * so they already hold their values when the init block below runs.
     */
    override val socKey: String = "02"
    override val rmcKey: String = "04"
    override val fccKey: String = "06"
    override val voltageKey: String = "08"
    override val currentKey: String = "0A"
    override val temperatureKey: String = "0C"
    override val atteKey: String = "18"
    override val attfKey: String = "1A"
    override val snKey: String = "28"
    override val cycleKey: String = "2C"
    override val desKey: String = "3C"
    override val manuKey: String = "48"

    init {
        // Call initReceiver() after all variables have been initialized.
        initReceiver()
        // This must come before the tabCommands lines. Each command getter calls buildCommand(),
        // which uses resourceCode!! and would throw if it were still null.
        resourceCode = extractResourcesFromBatteryName(batteryName).toByte()
        // Each getter runs here once, so every TabCommand holds the bytes built from the
        // resourceCode set above. Seven commands use TabCommand's default third argument and five
        // pass false.
        tabCommands.add(TabCommand(TabCommandType.SOC, socCommand))
        tabCommands.add(TabCommand(TabCommandType.VOLTAGE, voltageCommand))
        tabCommands.add(TabCommand(TabCommandType.CURRENT, currentCommand))
        tabCommands.add(TabCommand(TabCommandType.TEMPERATURE, temperatureCommand))
        tabCommands.add(TabCommand(TabCommandType.REMAINING_CAPACITY, remainingCapacityCommand))
        tabCommands.add(TabCommand(TabCommandType.FULL_CAPACITY, fullChargeCapacityCommand))
        tabCommands.add(TabCommand(TabCommandType.CHARGING_CYCLE_COUNT, chargingCycleCountCommand))
        tabCommands.add(TabCommand(TabCommandType.DESIGN_CAPACITY, designCapacityCommand, false))
        tabCommands.add(TabCommand(TabCommandType.AVERAGE_TIME_TO_EMPTY, averageTimeToEmptyCommand, false))
        tabCommands.add(TabCommand(TabCommandType.AVERAGE_TIME_TO_FULL, averageTimeToFullCommand, false))
        tabCommands.add(TabCommand(TabCommandType.SERIAL_NUMBER, serialNumberCommand, false))
        tabCommands.add(TabCommand(TabCommandType.MANUFACTURER_DATE, manufacturerDataCommand, false))

        // Check if we are already connected and if we are then start polling right away.
        if (controller.connectionStatus == BleConnectionStatus.CONNECTED) {
            startPollingSequence()
        }
    }

    /**
     * Builds new sets on each call. connectRunnable calls this on every retry and passes the
     * result to the manager's tryConnect.
     */
    override fun getBluetoothProtocol(): BluetoothProtocol {

        // Left empty: this protocol declares only read characteristics, over the LE transport.
        val writeCharacteristicUuids = mutableSetOf<UUID>()
        val readCharacteristicUuids = mutableSetOf<UUID>()

        readCharacteristicUuids.add(READ_VALUES_CHAR_ID_1)
        readCharacteristicUuids.add(READ_VALUES_CHAR_ID_2)
        return BluetoothProtocol(SERVICE_UUID, writeCharacteristicUuids, readCharacteristicUuids, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * These are getters without backing fields, so they can be used in the init block above even
     * though they are declared after it. Each access builds a new array.
     */
    private val socCommand: ByteArray
        get() =
            buildCommand("+RAA0202")
    private val remainingCapacityCommand: ByteArray
        get() =
            buildCommand("+RAA0403")
    private val fullChargeCapacityCommand: ByteArray
        get() =
            buildCommand("+RAA0603")
    private val voltageCommand: ByteArray
        get() =
            buildCommand("+RAA0802")
    private val currentCommand: ByteArray
        get() =
            buildCommand("+RAA0A03")
    private val temperatureCommand: ByteArray
        get() =
            buildCommand("+RAA0C02")
    private val chargingCycleCountCommand: ByteArray
        get() =
            buildCommand("+RAA2C02")
    private val designCapacityCommand: ByteArray
        get() =
            buildCommand("+RAA3C02")
    private val averageTimeToEmptyCommand: ByteArray
        get() =
            buildCommand("+RAA1802")
    private val averageTimeToFullCommand: ByteArray
        get() =
            buildCommand("+RAA1A02")
    private val serialNumberCommand: ByteArray
        get() =
            buildCommand("+RAA2802")
    private val manufacturerDataCommand: ByteArray
        get() =
            buildCommand("+RAA4802")

    /**
     * The !! throws if called before init assigns resourceCode.
     */
    private fun buildCommand(command: String): ByteArray {
        return buildCommand(command, resourceCode!!)
    }
}
