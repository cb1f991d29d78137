/*
 * Defines one battery protocol variant that reads battery values through fixed text commands.
 * Construction registers the receiver, derives a resource byte from the battery name, then turns
 * each register read into a TabCommand queued in tabCommands, and starts polling only if the
 * controller already reports a connection. Each command string carries the same two hex digits as
 * its matching key field; for example, SOC uses 0D in both. getBluetoothProtocol describes the
 * service and the two characteristics the readings are read from.
 */
package com.misarex.tabli.tab

import android.bluetooth.BluetoothDevice
import com.misarex.tabli.bluetooth.BleConnectionStatus
import com.misarex.tabli.bluetooth.BluetoothProtocol
import java.util.UUID

/**
 * batteryName is read only once, in init, to derive resourceCode.
 */
class TABProtocolTypeB(private val controller: TABController, private val batteryName: String) : TABProtocol(controller) {
    /**
     * These keys must stay in step with the two hex digits inside the matching command strings
     * below.
     */
    override val socKey = "0D"
    override val rmcKey = "0F"
    override val fccKey = "10"
    override val voltageKey = "09"
    override val currentKey = "0A"
    override val temperatureKey = "08"
    override val atteKey = "12"
    override val attfKey = "13"
    override val snKey = "1C"
    override val cycleKey = "17"
    override val desKey = "18"
    override val manuKey = "1B"

    init {
        initReceiver()
        // This must run before any command is built, because buildCommand dereferences
        // resourceCode with !! and would throw if it were still null.
        resourceCode = extractResourcesFromBatteryName(batteryName).toByte()

        // Add commands to be fetched
        tabCommands.add(TabCommand(TabCommandType.SOC, getSocCommand()))
        tabCommands.add(TabCommand(TabCommandType.VOLTAGE, getVoltageCommand()))
        tabCommands.add(TabCommand(TabCommandType.CURRENT, getCurrentCommand()))
        tabCommands.add(TabCommand(TabCommandType.TEMPERATURE, getTemperatureCommand()))
        tabCommands.add(TabCommand(TabCommandType.REMAINING_CAPACITY, getRemainingCapacityCommand()))
        tabCommands.add(TabCommand(TabCommandType.FULL_CAPACITY, getFullChargeCapacityCommand()))
        tabCommands.add(TabCommand(TabCommandType.CHARGING_CYCLE_COUNT, getChargingCycleCountCommand()))
        // From here on the commands pass false for fetchFrequently, while the seven above use the
        // default of true.
        tabCommands.add(TabCommand(TabCommandType.DESIGN_CAPACITY, getDesignCapacityCommand(), false))
        tabCommands.add(TabCommand(TabCommandType.AVERAGE_TIME_TO_EMPTY, getAverageTimeToEmptyCommand(), false))
        tabCommands.add(TabCommand(TabCommandType.AVERAGE_TIME_TO_FULL, getAverageTimeToFullCommand(), false))
        tabCommands.add(TabCommand(TabCommandType.SERIAL_NUMBER, getSerialNumberCommand(), false))
        tabCommands.add(TabCommand(TabCommandType.MANUFACTURER_DATE, getManufacturerDataCommand(), false))

        // When the controller is not connected, the commands are still built and queued, but no
        // polling starts in this constructor.
        if (controller.connectionStatus == BleConnectionStatus.CONNECTED) {
            /*
            Start fetching values only when already connected
             */
            startPollingSequence()
        }
    }

    private fun getSocCommand(): ByteArray {
        return buildCommand("+R160D01")
    }

    private fun getRemainingCapacityCommand(): ByteArray {
        return buildCommand("+R160F03")
    }

    private fun getFullChargeCapacityCommand(): ByteArray {
        return buildCommand("+R161003")
    }

    private fun getVoltageCommand(): ByteArray {
        return buildCommand("+R160902")
    }

    private fun getCurrentCommand(): ByteArray {
        return buildCommand("+R160A03")
    }

    private fun getTemperatureCommand(): ByteArray {
        return buildCommand("+R160802")
    }

    private fun getChargingCycleCountCommand(): ByteArray {
        return buildCommand("+R161702")
    }

    private fun getDesignCapacityCommand(): ByteArray {
        return buildCommand("+R161803")
    }

    private fun getAverageTimeToEmptyCommand(): ByteArray {
        return buildCommand("+R161202")
    }

    private fun getAverageTimeToFullCommand(): ByteArray {
        return buildCommand("+R161302")
    }

    private fun getSerialNumberCommand(): ByteArray {
        return buildCommand("+R161C02")
    }

    private fun getManufacturerDataCommand(): ByteArray {
        return buildCommand("+R161B02")
    }

    /**
     * Every command builder goes through here, so all commands share the single resourceCode set
     * in init.
     */
    private fun buildCommand(command: String): ByteArray {
        return buildCommand(command, resourceCode!!)
    }

    /**
     * The first UUID set is passed empty and the second holds the two read characteristics, while
     * the transport is left to the platform's automatic choice.
     */
    override fun getBluetoothProtocol(): BluetoothProtocol =
        BluetoothProtocol(
            SERVICE_UUID,
            mutableSetOf<UUID>(),
            mutableSetOf<UUID>().apply {
                add(READ_VALUES_CHAR_ID_1)
                add(READ_VALUES_CHAR_ID_2)
            },
            BluetoothDevice.TRANSPORT_AUTO
        )
}
