/*
 * Polls a battery over BLE with a list of commands and turns its XOR-coded hex replies into a
 * TABBatteryValue. initReceiver registers eventListener with the controller, and a BLE_CONNECTED
 * event calls startPollingSequence. That call builds a WriteTaskQueue on its own thread plus a
 * poller thread, which sends the first TabCommand not yet marked updated through enqueueMessage
 * and controller.sendMessage. Replies arrive as CHARACTERISTIC_CHANGED_EVENT intents and go to
 * handleResponse, which decodes them with resourceCode, stores the parsed field in batteryValue,
 * marks the matching command updated and notifies valueListener. tabCommands, batteryValue and
 * lastReceivedMessage are shared between the poller thread and the event callback, and
 * setCanContinue, called after each reply or send callback, paces the poller.
 */
package com.misarex.tabli.tab

import android.content.Intent
import android.util.Log
import com.misarex.tabli.bluetooth.BleConnectionStatus
import com.misarex.tabli.bluetooth.BluetoothConnectionListener
import com.misarex.tabli.bluetooth.BluetoothManager
import com.misarex.tabli.bluetooth.BluetoothProtocol
import com.misarex.tabli.database.TabBatteryType
import com.misarex.tabli.utils.StringUtils.Companion.byteArrayToHexString
import com.misarex.tabli.utils.async.AsyncCallback
import com.misarex.tabli.utils.queue.WriteTaskQueue
import java.util.Locale
import java.util.UUID

/**
 * handleResponse compares replies against the open key properties, so a subclass overrides those
 * along with getBluetoothProtocol, which throws here.
 */
open class TABProtocol(private val controller: TABController) {
    open fun getBluetoothProtocol(): BluetoothProtocol {
        throw IllegalStateException("Override this method!")
    }

    companion object {
        /**
         * Milliseconds: the default send timeout for enqueueMessage and the starting
         * pollingInterval, which the poller compares with System.currentTimeMillis differences.
         */
        const val STATUS_TIMEOUT = 250
        // Weight added to the key for each hex digit of the battery number
        val ENCRYPT_BYTE = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        /**
         * Service under which every command is sent; the poller writes to READ_VALUES_CHAR_ID_2
         * within it.
         */
        val SERVICE_UUID: UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")
        val READ_VALUES_CHAR_ID_1: UUID = UUID.fromString("0000FFF4-0000-1000-8000-00805F9B34FB")
        val READ_VALUES_CHAR_ID_2: UUID = UUID.fromString("0000FFF6-0000-1000-8000-00805F9B34FB")
        /**
         * Lives in the companion, so enqueueMessage calls from every TABProtocol instance
         * serialise on this one lock, not only those of a single object.
         */
        val ENQUEUE_LOCK = Any()
    }

    /**
     * XOR byte that handleResponse uses to decode every reply; it is read with !!, so it has to be
     * set before the first CHARACTERISTIC_CHANGED_EVENT arrives or handleResponse throws.
     */
    open var resourceCode: Byte? = null

    private val TAG = "TABProtocol"

    /**
     * Two-character response codes: handleResponse compares each with characters 4 and 5 of the
     * decoded reply, and the first branch whose key equals them handles the reply.
     */
    open val socKey: String = ""
    open val rmcKey: String = ""
    open val fccKey: String = ""
    open val voltageKey: String = ""
    open val currentKey: String = ""
    open val temperatureKey: String = ""
    open val atteKey: String = ""
    open val attfKey: String = ""
    open val snKey: String = ""
    open val cycleKey: String = ""
    open val desKey: String = ""
    open val manuKey: String = ""

    /**
     * Commands in poll order: the poller always sends the earliest entry whose updated flag is
     * false, and handleResponse sets that flag when the matching reply is parsed.
     */
    internal var tabCommands = ArrayList<TabCommand>()
    /**
     * One mutable object passed to valueListener after each parsed reply; destroy swaps in a fresh
     * instance.
     */
    internal var batteryValue = TABBatteryValue()
    /**
     * Created by initThread and set to null by stopPolling; null means there is no polling
     * session, and every use goes through ?.let.
     */
    private var writeTaskExecutor: WriteTaskQueue? = null
    private var writeTaskExecutorThread: Thread? = null
    private var isReceiverRegistered = false
    /**
     * Volatile because the poller thread reads it while event callbacks and stopPolling write it.
     */
    @Volatile
    private var isRunning = false
    /**
     * Also serves as the poller's identity token: a loop keeps running only while this field still
     * points at its own thread.
     */
    @Volatile
    private var pollingThread: Thread? = null
    /**
     * Minimum gap in ms between the last send or reply and the next poll; it is also passed as the
     * send timeout.
     */
    private var pollingInterval = STATUS_TIMEOUT
    /**
     * Time of the last poll sent or reply received; the poller and the
     * CHARACTERISTIC_CHANGED_EVENT handler both refresh it, so the next command waits
     * pollingInterval from whichever happened last.
     */
    private var lastReceivedMessage: Long = 0
    private var connectionListener: BluetoothConnectionListener? = null
    /**
     * Receives batteryValue after each reply; addValueUpdateListener sets it and destroy clears
     * it.
     */
    var valueListener: TABValueListener? = null

    /**
     * Builds the queue, its thread and a new, unstarted poller only when no queue exists, so a
     * repeated call keeps the running session. Every call ends with setCanContinue, so the
     * poller's canContinue check can pass again.
     */
    private fun initThread() {
        if (writeTaskExecutor == null) {
            writeTaskExecutor = WriteTaskQueue()
            // The queue runs its own loop on this thread; stopPolling interrupts it.
            writeTaskExecutorThread = Thread(writeTaskExecutor)
            writeTaskExecutorThread!!.start()
            this.pollingThread = Thread {
                // A poller that stopPolling replaced ends even when a reconnect set isRunning again.
                while (isRunning && pollingThread === Thread.currentThread()) {
                    writeTaskExecutor?.let {
                        // Waits in 1 ms steps while the queue reports it cannot continue, which
                        // lasts until a reply or send callback calls setCanContinue.
                        if (!it.canContinue()) {
                            shortWait()
                        } else {
                            // Throttle: with pollingInterval 250 and a reply stamped at t=1000,
                            // nothing is sent before t=1250.
                            if (System.currentTimeMillis() - lastReceivedMessage >= pollingInterval) {
                                // find returns the first match in list order, so within a round
                                // earlier commands are always fetched before later ones.
                                val firstNotUpdatedCommand: TabCommand? = tabCommands
                                        .find { !it.updated }
                                // Every command has been answered: only those with fetchFrequently
                                // are cleared, so the next pass resends them, while the others
                                // stay marked and are not sent again.
                                if (firstNotUpdatedCommand == null) {
                                    for (command in tabCommands) {
                                        if (command.fetchFrequently) {
                                            command.updated = false
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "Sending message to TAB for " + firstNotUpdatedCommand.type + ": " +
                                            byteArrayToHexString(firstNotUpdatedCommand.command))
                                    // Commands go to characteristic 2 with the polling interval as
                                    // timeout; until a reply marks this command updated, the same
                                    // command is picked again on the next pass.
                                    enqueueMessage(READ_VALUES_CHAR_ID_2, firstNotUpdatedCommand.command,
                                            pollingInterval)
                                    // Stamped at send time, so when no reply comes, the next
                                    // attempt can still go out once pollingInterval has passed.
                                    lastReceivedMessage = System.currentTimeMillis()
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs on every call, including repeats while polling is active, so a stalled queue is
        // re-armed whenever startPollingSequence is called again.
        writeTaskExecutor?.let {
            it.setCanContinue()
        }
    }

    /**
     * A 1 ms sleep keeps the poll loop from spinning a core; an interrupt from stopPolling is
     * swallowed, and the loop condition decides whether to stop.
     */
    private fun shortWait() {
        try {
            Thread.sleep(1)
        } catch (ign: InterruptedException) { }
    }

    /**
     * Wraps one write in a queue task. The task calls controller.sendMessage, and both the success
     * and the error callback call setCanContinue, so the poller does not wait on a send that
     * failed. If no queue exists, as after stopPolling, the message is dropped.
     */
    private fun enqueueMessage(characteristic: UUID, msg: ByteArray, timeout: Int = STATUS_TIMEOUT) {
            synchronized(ENQUEUE_LOCK) {
                writeTaskExecutor?.let {
                    it.enqueue(
                            runnable = {
                                controller.sendMessage(SERVICE_UUID, characteristic, msg, timeout, 
                                        object : AsyncCallback<Boolean> {
                                    override fun onCallback(response: Boolean) {
                                        Log.d(TAG, "Response to message: " + byteArrayToHexString(msg) +
                                                " is: " + response)
                                        // Reads the field when the callback runs, so a callback
                                        // that arrives after stopPolling finds null and does
                                        // nothing.
                                        writeTaskExecutor?.let {
                                            it.setCanContinue()
                                        }
                                    }

                                    override fun onError(t: Throwable) {
                                        Log.e(TAG,
                                                "Received error response for enqueue message: " + byteArrayToHexString(msg),
                                                t)
                                        writeTaskExecutor?.let {
                                            it.setCanContinue()
                                        }
                                    }
                                })
                            },
                            timeout = timeout
                    )
                }
            }
    }

    /**
     * Holds only one listener; a second call replaces the first.
     */
    fun addConnectionListener(listener: BluetoothConnectionListener) {
        this.connectionListener = listener
    }

    /**
     * Holds only one listener; a second call replaces the first, and destroy clears it.
     */
    fun addValueUpdateListener(listener: TABValueListener) {
        this.valueListener = listener
    }

    /**
     * Called on each BLE_CONNECTED event.
     */
    fun startPollingSequence() {
        Log.d(TAG, "startPollingSequence() called in TABBattery protocol.")
        if (!isRunning) {
            this.isRunning = true
        }
        // After stopPolling this builds a new queue and poller; otherwise it only re-arms the
        // existing queue.
        initThread()
        // Only a thread freshly built by initThread, following a stopPolling, is started here; a
        // second connected event keeps the poller that already runs.
        if (pollingThread?.state == Thread.State.NEW) pollingThread?.start()
    }

    /**
     * isRunning goes false before the threads are interrupted, so the poller leaves its loop at
     * its next check. Setting the queue to null also makes later enqueueMessage calls and send
     * callbacks do nothing.
     */
    private fun stopPolling() {
        Log.d(TAG, "stopPolling() called in TABBattery protocol.")
        isRunning = false
        writeTaskExecutor?.shutdown()
        writeTaskExecutor = null
        writeTaskExecutorThread?.interrupt()
        writeTaskExecutorThread = null
        pollingThread?.interrupt()
        pollingThread = null
    }

    /**
     * Full teardown: stops polling, unregisters the event listener if initReceiver registered it,
     * drops both listeners and resets batteryValue. tabCommands and their updated flags are kept.
     */
    fun destroy() {
        Log.d(TAG, "destroy() called in TABBattery protocol.")
        stopPolling()
        if (isReceiverRegistered) {
            controller.removeEventListener()
            isReceiverRegistered = false
        }
        connectionListener = null
        valueListener = null
        batteryValue = TABBatteryValue()
    }

    /**
     * Empties the local write queue, if one exists, and the controller's own message queue. On
     * disconnect it runs after stopPolling, when the local queue is already null, so only the
     * controller queue is cleared then.
     */
    fun clearCommandQueue() {
        writeTaskExecutor?.let { it.clearQueue() }
        controller.clearMessageQueue()
    }

    /**
     * Guarded by isReceiverRegistered, so repeated calls register eventListener only once; destroy
     * resets the flag.
     */
    fun initReceiver() {
        Log.d(TAG, "Initializing Bluetooth events receiver.")
        if (!isReceiverRegistered) {
            controller.addEventListener(eventListener)
            isReceiverRegistered = true
        }
    }

    private val eventListener = object : BluetoothManager.IntentEventListener {
        override fun onEvent(intent: Intent) {
            Log.d(TAG, "Received action ${intent.action} in local broadcast receiver.")
            // An intent with no action is ignored.
            val action = intent.action ?: return
            when (action) {
                BluetoothManager.DEVICE_DOES_NOT_SUPPORT_BLE -> Log.e(TAG, "Device doesn't support BLE!")
                // The connection listener is told before polling starts.
                BluetoothManager.BLE_CONNECTED -> {
                    Log.d(TAG, "Received event BLE_CONNECTED. Starting with polling sequence.")
                    connectionListener?.onConnectionChange(BleConnectionStatus.CONNECTED)
                    startPollingSequence()
                }
                // The listener is notified first, then the session is torn down. tabCommands keep
                // their updated flags, so after a reconnect the poller resumes with the first
                // command not yet answered.
                BluetoothManager.BLE_DISCONNECTED -> {
                    Log.d(TAG, "Received event BLE_DISCONNECTED. Stopping polling and clearing command queue.")
                    connectionListener?.onConnectionChange(BleConnectionStatus.DISCONNECTED)
                    stopPolling()
                    clearCommandQueue()
                }
                // Read results are only logged; values are parsed only from change notifications.
                BluetoothManager.CHARACTERISTIC_READ_EVENT -> {
                    val readData = intent.getByteArrayExtra(BluetoothManager.EXTRA_DATA)
                        ?: return
                    Log.d(TAG, "Received characteristics read event with content: "
                            + byteArrayToHexString(readData))
                }
                // Each notification is one reply: it is parsed, lastReceivedMessage restarts the
                // pollingInterval wait, and setCanContinue lets the poller send the next command.
                BluetoothManager.CHARACTERISTIC_CHANGED_EVENT -> {
                    val readData = intent.getByteArrayExtra(BluetoothManager.EXTRA_DATA)
                        ?: return
                    Log.d(TAG, "Received characteristics changed event with content: "
                            + byteArrayToHexString(readData))
                    handleResponse(readData)
                    lastReceivedMessage = System.currentTimeMillis()
                    writeTaskExecutor?.let { it.setCanContinue() }
                }
                else -> Log.e(TAG, "Received unknown action: " + action + "!")
            }
        }
    }

    /**
     * Decodes one reply: bytes become chars, are XORed with resourceCode and trimmed. The decoded
     * text is hex: characters 4-5 are the response code, 6-7 the low byte, 8-9 the high byte and
     * 10-11 a multiplier. A reply too short for its field returns without notifying. Otherwise
     * valueListener gets batteryValue, even when no key matched. Non-hex text makes toInt or
     * toUShort throw NumberFormatException.
     */
    fun handleResponse(message: ByteArray) {
        Log.d(TAG, "handleResponse() received " + byteArrayToHexString(message))
        val asciiResponse = byteArray2Ascii(message)
        val decodedResponse = decryptMessageFromBytes(asciiResponse, resourceCode!!).trim()
        Log.d(TAG, "Received response message as string: $decodedResponse")
        // Eight characters is the minimum for the code plus one data byte.
        if (decodedResponse.length < 8) {
            Log.e(TAG, "Response in incorrect format. Should be at least 8 bytes long!")
            return
        }
        val responseCode = decodedResponse.substring(4, 6)
        when (responseCode) {
            socKey -> {
                // Reads one byte only: "4B" gives 75.
                val socHex = decodedResponse.substring(6, 8)
                val soc = socHex.toInt(16)
                Log.d(TAG, "Extracted SOC: $soc")
                batteryValue.soc = soc
                val socCommand: TabCommand? = tabCommands
                        .find { it.type == TabCommandType.SOC }
                if (socCommand != null) {
                    socCommand.updated = true
                }
            }
            rmcKey -> {
                if (decodedResponse.length < 12) {
                    Log.e(TAG, "Wrong response length for RemainingCapacity. Should be 12, but is " + decodedResponse.length)
                    return
                }
                // Little-endian: the low byte at 6-7 and the high byte at 8-9 are swapped before
                // parsing. For "1027" then "0A", "2710" is 10000; times 10 and divided by 1000
                // gives 100.0, stored as 100, because toInt drops any fraction.
                val firstByte = decodedResponse.substring(8, 10)
                val secondByte = decodedResponse.substring(6, 8)
                val capacityDecoded = (firstByte + secondByte).toUShort(16)
                val multiplierString = decodedResponse.substring(10, 12)
                val multiplier = multiplierString.toInt(16)
                val capacity = capacityDecoded.toInt() * multiplier / 1000.0
                Log.d(TAG, "Extracted RemainingCapacity: $capacity")
                batteryValue.remainingCapacity = capacity.toInt()
                val remainingCapacityCommand: TabCommand? = tabCommands
                        .find { it.type == TabCommandType.REMAINING_CAPACITY }
                if (remainingCapacityCommand != null) {
                    remainingCapacityCommand.updated = true
                }
            }
            fccKey -> {
                if (decodedResponse.length < 12) {
                    Log.e(TAG, "Wrong response length for FullChargeCapacity. Should be 12, but is ${decodedResponse.length}")
                    return
                }
                // Same layout and scaling as the remaining capacity branch; the result is stored
                // truncated as batteryCapacity.
                val firstByte = decodedResponse.substring(8, 10)
                val secondByte = decodedResponse.substring(6, 8)
                val capacityDecoded = (firstByte + secondByte).toUShort(16)
                val multiplierString = decodedResponse.substring(10, 12)
                val multiplier = multiplierString.toInt(16)
                val capacity = capacityDecoded.toInt() * multiplier / 1000.0
                Log.d(TAG,"Extracted FullChargeCapacity: $capacity")
                batteryValue.batteryCapacity = capacity.toInt()
                val batteryCapacityCommand: TabCommand? = tabCommands
                        .find{ it.type == TabCommandType.FULL_CAPACITY }
                if (batteryCapacityCommand != null) {
                    batteryCapacityCommand.updated = true
                }
            }
            voltageKey -> {
                if (decodedResponse.length < 10) {
                    Log.e(TAG, "Wrong response length for Voltage. Should be 10, but is ${decodedResponse.length}")
                    return
                }
                // Millivolts to volts: bytes "983A" give 0x3A98 = 15000, which is 15.0 V.
                val firstByte = decodedResponse.substring(8, 10)
                val secondByte = decodedResponse.substring(6, 8)
                val voltageDecoded = (firstByte + secondByte).toUShort(16)
                val voltage = voltageDecoded.toInt().toDouble() / 1000.0
                Log.d(TAG,"Extracted Voltage: $voltage")
                // Readings of 1.0 V or less are dropped without marking the command, so it is
                // polled again.
                if (voltage > 1.0) {
                    batteryValue.voltage = voltage
                    val voltageCommand: TabCommand? = tabCommands
                            .find{ it.type == TabCommandType.VOLTAGE }
                    if (voltageCommand != null) {
                        voltageCommand.updated = true
                    }
                }
            }
            currentKey -> {
                if (decodedResponse.length < 12) {
                    Log.e(TAG, "Wrong response length for Current. Should be 12, but is ${decodedResponse.length}")
                    return
                }
                // Low and high bytes are swapped as in the other branches; then the sign is
                // applied, the multiplier, and the division by 1000.
                val firstByte = decodedResponse.substring(8, 10)
                val secondByte = decodedResponse.substring(6, 8)
                val currentDecoded = (firstByte + secondByte).toUShort(16).toInt()
                // The register is a signed 16-bit value: raw values from 32768 up are negative. For
                // example, 0xFFF6 (65526) becomes -10.
                val bareCurrent = if (currentDecoded >= 32768) { currentDecoded - 65536 } else { currentDecoded }
                val multiplierString = decodedResponse.substring(10, 12)
                val multiplier = multiplierString.toInt(16)
                // Example: raw -10 with multiplier 0x0A gives -100, which becomes -0.1 after the
                // division.
                var current = (bareCurrent * multiplier).toDouble()
                current /= 1000
                Log.d(TAG, "Extracted Current: $current")
                batteryValue.current = current
                val currentCommand: TabCommand? = tabCommands
                        .find { it.type == TabCommandType.CURRENT }
                if (currentCommand != null) {
                    currentCommand.updated = true
                }
            }
            temperatureKey -> {
                // Needs only the two data bytes, so 10 characters are enough.
                if (decodedResponse.length < 10) {
                    Log.e(TAG, "Wrong response length for Temperature. Should be 12, but is ${decodedResponse.length}")
                    return
                }
                val firstByte = decodedResponse.substring(8, 10)
                val secondByte = decodedResponse.substring(6, 8)
                var temperature = (firstByte + secondByte).toUShort(16).toInt().toDouble()
                // Raw values above 1552, where the two ranges meet, are tenths of a kelvin. For
                // example, 2981 gives (2981 - 2731) / 10 = 25.0 and 2721 gives -1.0. Lower values
                // use (373 - raw) / 10 instead.
                temperature = if (temperature > (2731 + 373) / 2.0) { (temperature - 2731) / 10 } else { (373 - temperature) / 10 }
                Log.d(TAG, "Extracted Temperature: $temperature")
                batteryValue.temperature = temperature
                val temperatureCommand: TabCommand? = tabCommands
                        .find{ it.type == TabCommandType.TEMPERATURE }
                if (temperatureCommand != null) {
                    temperatureCommand.updated = true
                }
            }
            atteKey -> {
                if (decodedResponse.length < 10) {
                    Log.e(TAG, "Wrong response length for AverageTimeToEmpty. Should be 12, but is ${decodedResponse.length}")
                    return
                }
                val firstByte = decodedResponse.substring(8, 10)
                val secondByte = decodedResponse.substring(6, 8)
                // The raw value is divided by 60: 0x0E10 = 3600 gives 60.0.
                val average = (firstByte + secondByte).toUShort(16).toDouble() / 60
                Log.d(TAG, "Extracted AverageTimeToEmpty: $average")
                batteryValue.averageTimeToEmpty = average
                val averageTimeToEmpty: TabCommand? = tabCommands
                        .find{ it.type == TabCommandType.AVERAGE_TIME_TO_EMPTY }
                if (averageTimeToEmpty != null) {
                    averageTimeToEmpty.updated = true
                }
            }
            attfKey -> {
                if (decodedResponse.length < 10) {
                    Log.e(TAG, "Wrong response length for AverageTimeToFull. Should be 12, but is ${decodedResponse.length}")
                    return
                }
                val firstByte = decodedResponse.substring(8, 10)
                val secondByte = decodedResponse.substring(6, 8)
                // Same layout and division by 60 as the time-to-empty branch.
                val average = (firstByte + secondByte).toUShort(16).toDouble() / 60
                Log.d(TAG, "Extracted AverageTimeToFull: $average")
                batteryValue.averageTimeToFull = average
                val timeToFull: TabCommand? = tabCommands
                        .find{ it.type == TabCommandType.AVERAGE_TIME_TO_FULL }
                if (timeToFull != null) {
                    timeToFull.updated = true
                }
            } else -> {
                // A second when handles the remaining keys; a code that matches none of them
                // changes nothing but still reaches the listener call below.
                when (responseCode) {
                    snKey -> {
                        if (decodedResponse.length < 10) {
                            Log.e(TAG, "Wrong response length for SerialNumber. Should be 10, but is ${decodedResponse.length}")
                            return
                        }
                        val firstByte = decodedResponse.substring(8, 10)
                        val secondByte = decodedResponse.substring(6, 8)
                        // The raw 16-bit value is stored as is, from 0 to 65535.
                        val serialNumber = (firstByte + secondByte).toUShort(16).toInt()
                        Log.d(TAG, "Extracted SerialNumber: $serialNumber")
                        batteryValue.serialNumber = serialNumber
                        val serialNumberTask: TabCommand? = tabCommands
                                .find{ it.type == TabCommandType.SERIAL_NUMBER }
                        if (serialNumberTask != null) {
                            serialNumberTask.updated = true
                        }
                    }
                    cycleKey -> {
                        if (decodedResponse.length < 10) {
                            Log.e(TAG, "Wrong response length for CycleCount. Should be 10, but is ${decodedResponse.length}")
                            return
                        }
                        val firstByte = decodedResponse.substring(8, 10)
                        val secondByte = decodedResponse.substring(6, 8)
                        // Also kept as the raw 16-bit number, with no scaling.
                        val cycleCount = (firstByte + secondByte).toUShort(16).toInt()
                        Log.d(TAG, "Extracted CycleCount: $cycleCount")
                        batteryValue.chargingCycles = cycleCount
                        val cycleCountTask: TabCommand? = tabCommands
                                .find{ it.type == TabCommandType.CHARGING_CYCLE_COUNT }
                        if (cycleCountTask != null) {
                            cycleCountTask.updated = true
                        }
                    }
                    // The multiplier is optional here: with 12 or more characters a nonzero byte
                    // scales the value, so 0x0BB8 = 3000 with "02" becomes 6000; a missing or zero
                    // byte leaves 3000.
                    desKey -> {
                        if (decodedResponse.length < 10) {
                            Log.e(TAG, "Wrong response length for DesignCapacity. Should be at least 10, but is ${decodedResponse.length}")
                            return
                        }
                        val firstByte = decodedResponse.substring(8, 10)
                        val secondByte = decodedResponse.substring(6, 8)
                        var designCapacity = (firstByte + secondByte).toUShort(16).toInt()
                        if (decodedResponse.length >= 12) {
                            val multiplierString = decodedResponse.substring(10, 12)
                            val multiplier = multiplierString.toInt(16)
                            if (multiplier != 0) {
                                designCapacity *= multiplier
                            }
                        }
                        Log.d(TAG, "Extracted DesignCapacity: $designCapacity")
                        batteryValue.designCapacity = designCapacity
                        val designCapacityTask: TabCommand? = tabCommands
                                .find { it.type == TabCommandType.DESIGN_CAPACITY }
                        if (designCapacityTask != null) {
                            designCapacityTask.updated = true
                        }
                    }
                    manuKey -> {
                        if (decodedResponse.length < 10) {
                            Log.e(TAG, "Wrong response length for ManufactureDate. Should be 10, but is ${decodedResponse.length}")
                            return
                        }
                        val firstByte = decodedResponse.substring(8, 10)
                        val secondByte = decodedResponse.substring(6, 8)
                        // Kept as the raw 16-bit number, without conversion.
                        val manufactureDate = (firstByte + secondByte).toUShort(16).toInt()
                        Log.d(TAG, "Extracted ManufactureDate: $manufactureDate")
                        batteryValue.manufacturerDate = manufactureDate
                        val manufacturerDateTask: TabCommand? = tabCommands
                                .find{ it.type == TabCommandType.MANUFACTURER_DATE }
                        if (manufacturerDateTask != null) {
                            manufacturerDateTask.updated = true
                        }
                    }
                }
            }
        }
        // The same batteryValue instance is passed every time, so the listener sees it change in
        // place.
        if (valueListener != null) {
            valueListener!!.onValueChange(batteryValue)
        }
    }

    /**
     * Drops the first nine characters of the name; the next one is the type letter and the rest is
     * a number. For a remainder "A1234", 1234 is 0x4d2, padded to "04d2", then keyed as type A.
     * Parsing through Float accepts "12.7", truncated to 12 ("000c"). A non-number throws
     * NumberFormatException, a name shorter than ten characters throws
     * StringIndexOutOfBoundsException, and a letter other than A or B throws
     * IllegalStateException.
     */
    fun extractResourcesFromBatteryName(string: String): Int {
        val bleNameNumbers = string.substring(9)
        val typeLetter = bleNameNumbers.substring(0, 1)
        val batteryNumber = bleNameNumbers.substring(1, bleNameNumbers.length)
        var hexString = java.lang.Float.valueOf(batteryNumber).toInt().toString(16)
        // Left-pads to at least four hex digits; longer results are kept whole.
        while (hexString.length < 4) {
            hexString = "0$hexString"
        }
        // Compared under Locale.ROOT, so lower-case a and b match the same way regardless of
        // device language.
        if (typeLetter.toUpperCase(Locale.ROOT) == "A") {
            Log.d(TAG, "extractResourcesFromBatteryName() for type A with hexString: $hexString")
            return getEncyptionKey(TabBatteryType.A, hexString)
        }
        if (typeLetter.toUpperCase(Locale.ROOT) == "B") {
            Log.d(TAG, "extractResourcesFromBatteryName() for type B with hexString: $hexString")
            return getEncyptionKey(TabBatteryType.B, hexString)
        }
        throw IllegalStateException("Different type than Battery A or B should not be used with this protocol!")
    }

    /**
     * XORs the UTF-8 bytes with resource and returns them as one unbroken hex string with any
     * spaces removed.
     */
    fun command2HexString(command: String, resource: Byte): String {
        val encryptedCommand = encryptCode(command.toByteArray(charset("UTF-8")), resource)
        val hexString = byteArrayToHexString(encryptedCommand)
        return hexString.replace(" ", "").trim()
    }

    /**
     * XOR is its own inverse, so decoding reuses encryptCode on the text's UTF-8 bytes.
     */
    fun decryptMessageFromBytes(command: String, resource: Byte): String {
        return String(encryptCode(command.toByteArray(charset("UTF-8")), resource), Charsets.UTF_8)
    }

    /**
     * Adds one weight per hex digit of str, taking the ENCRYPT_BYTE entry at the digit's value
     * ("and 15" keeps the index within 0..15). It then adds 5 for type A and 8 for any other type.
     * A non-hex character throws NumberFormatException.
     */
    fun getEncyptionKey(type: TabBatteryType, str: String): Int {
        var mStr = str
        var key = 0
        while (mStr.isNotEmpty()) {
            key += ENCRYPT_BYTE[("" + mStr[0]).toInt(radix = 16) and 15]
            mStr = mStr.substring(1, mStr.length)
        }

        if (type == TabBatteryType.A) key += 5
        else key += 8

        return key
    }

    /**
     * Produces one char per byte, taken by numeric value; bytes 0..127 give plain ASCII.
     */
    fun byteArray2Ascii(byteArray: ByteArray): String {
        return byteArray.map { it.toChar() }.joinToString("")
    }

    /**
     * Reads two hex digits at a time, so "4142" becomes "AB". An input of odd length throws on the
     * last substring.
     */
    fun hexString2ascii(hexString: String): String {
        val ascii = StringBuilder()
        var i = 0
        while (i < hexString.length) {
            val output = hexString.substring(i, i + 2)
            val decimal = output.toInt(16)
            ascii.append(decimal.toChar())
            i += 2
        }
        return ascii.toString()
    }

    /**
     * XORs every byte with the same key byte. Only the low 8 bits are kept, so the sign of
     * resourceCode does not matter: 0x41 with key 0x05 gives 0x44, and applying it again restores
     * 0x41.
     */
    fun encryptCode(bytes: ByteArray, resourceCode: Byte): ByteArray {
        val result = ByteArray(bytes.size)
        for (i in bytes.indices) {
            val cByte = bytes[i]
            val cByteInt = cByte.toInt() and 255
            val resInt = resourceCode.toInt()
            result[i] = (cByteInt xor resInt).toByte()
        }
        return result
    }

    /**
     * Goes from XOR through hex text and chars back to bytes: each XORed value below 0x80 stays
     * one byte, while higher values become two bytes under UTF-8.
     */
    fun buildCommand(command: String, resourceCode: Byte): ByteArray {
        val encodedCommand = command2HexString(command, resourceCode)
        return hexString2ascii(encodedCommand).toByteArray(charset("UTF-8"))
    }
}
