/*
 * Finds TAB batteries by scanning for devices whose names contain a type prefix, and keeps
 * retrying a connection to one chosen battery until it is torn down. searchSensors() collects scan
 * hits into detectedDevices until the scan callback fires on the main thread. tryConnect() stores
 * the target battery and protocol, then starts one repeating connectRunnable on the scheduler
 * thread. connectionListener records status updates from the Bluetooth manager, and destroy()
 * clears all of this state. Fields are shared between the caller's thread, the scheduler thread
 * and manager callbacks, so call destroy() before choosing a new target from scratch.
 */
package com.misarex.tabli.tab

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.ParcelUuid
import android.util.Log
import com.misarex.tabli.bluetooth.BleConnectionStatus
import com.misarex.tabli.bluetooth.BleDetectionListener
import com.misarex.tabli.bluetooth.BluetoothConnectionListener
import com.misarex.tabli.bluetooth.BluetoothManager
import com.misarex.tabli.database.TabBattery
import com.misarex.tabli.database.TabBatteryType
import com.misarex.tabli.utils.SingleThreadScheduler
import com.misarex.tabli.utils.StringUtils
import com.misarex.tabli.utils.TaskScheduler
import com.misarex.tabli.utils.async.AndroidAsyncUtils
import com.misarex.tabli.utils.async.AsyncCallback
import com.misarex.tabli.utils.error.RequestFailedException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class TABController(private val bluetoothManager: BluetoothManager) {

    private val scheduler = SingleThreadScheduler()
    private var battery: TabBattery? = null
    private var protocol: TABProtocol? = null
    var connectionStatus = BleConnectionStatus.DISCONNECTED
        private set
    private val isConnected = AtomicBoolean(false)
    /**
     * Set true by tryConnect() and false by destroy(). connectionListener reads it to decide
     * whether the repeating task should keep running.
     */
    private val shouldConnect = AtomicBoolean(false)
    private var connectTask: TaskScheduler.ScheduledTask? = null
    private var eventListener: BluetoothManager.IntentEventListener? = null
    /**
     * Cleared at the start of each search. The same set instance, not a copy, is handed to the
     * search callback.
     */
    private val detectedDevices = mutableSetOf<TabBattery>()
    private var isSearchRunning = false

    private val detectionListener = object : BleDetectionListener {
        override fun onBleDeviceDetection(device: BluetoothDevice, uuids: List<ParcelUuid>, name: String?, manufacturerData: ByteArray?) {

            Log.d(TAG, "onBleDeviceDetection() received ${device.address} $name Manufacturer: ${StringUtils.byteArrayToHexString(manufacturerData ?: byteArrayOf())} $uuids")

            // Uses device.name rather than the advertised name parameter, and upper-cases it so
            // matching ignores case. For example, "smartbat-a 7" becomes "SMARTBAT-A 7" and is
            // type A. A null name matches neither type and is skipped. A name containing both
            // prefixes is type A, because A is checked first.
            val isTypeA = device.name?.uppercase(Locale.ROOT)?.contains(TAB_BATTERY_TYPE_A_PREFIX) == true
            val isTypeB = device.name?.uppercase(Locale.ROOT)?.contains(TAB_BATTERY_TYPE_B_PREFIX) == true

            if (isTypeA) {
                Log.d(TAG, "Found TAB battery type A: ${device.name}, ${device.address}")
                detectedDevices.add(TabBattery(device.name, device.address, TabBatteryType.A, System.currentTimeMillis()))
            }
            else if (isTypeB) {
                Log.d(TAG, "Found TAB battery type B: ${device.name}, ${device.address}")
                detectedDevices.add(TabBattery(device.name, device.address, TabBatteryType.B, System.currentTimeMillis()))
            }
        }
    }

    private val connectRunnable = Runnable {
        // Read once: destroy() on the main thread may clear both fields while this runs.
        val battery = battery
        val protocol = protocol

        Log.d(TAG, "Connection status before trying to connect in BT manager is: $connectionStatus.")
        // Bluetooth was switched off while connected. The runnable reports a disconnect and tears
        // everything down, which also cancels this repeating task from inside its own run.
        if (connectionStatus == BleConnectionStatus.CONNECTED && !bluetoothManager.isBluetoothOn()) {

            connectionStatus = BleConnectionStatus.DISCONNECTED
            eventListener?.onEvent(Intent(BluetoothManager.BLE_DISCONNECTED))
            destroy()
        }
        else if (battery != null && protocol != null && connectionStatus != BleConnectionStatus.CONNECTED) {
            Log.d(TAG, "calling tryConnect() to device: ${battery.address} now.")
            // Re-registers the stored event listener before every attempt, so events reach whoever
            // last called addEventListener().
            eventListener?.let { bluetoothManager.setEventListener(it) }
            bluetoothManager.tryConnect(battery.address, battery.name, protocol.getBluetoothProtocol())
        }
    }

    private val connectionListener = object: BluetoothConnectionListener {

        override fun onConnectionChange(newConnectionStatus: BleConnectionStatus) {
            connectionStatus = newConnectionStatus
            // While shouldConnect is true, the task keeps running after a connect, so it can later
            // retry a dropped link or detect Bluetooth turning off.
            if (!shouldConnect.get()) {
                connectTask?.cancel()
                connectTask = null
            }
        }
    }

    /**
     * shouldConnect is cleared first, so any onConnectionChange arriving during teardown cancels
     * the task instead of leaving it running. The status is reset last, after the manager has
     * disconnected.
     */
    fun destroy() {
        Log.d(TAG, "Called destroy() in TABController.")
        shouldConnect.set(false)
        battery = null
        protocol = null
        connectTask?.cancel()
        connectTask = null
        isConnected.set(false)
        clearMessageQueue()
        bluetoothManager.disconnect()
        bluetoothManager.removeConnectionListener()
        connectionStatus = BleConnectionStatus.DISCONNECTED
    }

    fun tryConnect(battery: TabBattery, protocol: TABProtocol) {

        Log.d(TAG, "Called tryConnect() to ${battery} in TABController.")

        this.battery = battery
        this.protocol = protocol
        shouldConnect.set(true)

        // Repeated calls only swap the target. The running task reads the new battery and protocol
        // on its next run instead of being rescheduled.
        if (connectTask == null) {
            bluetoothManager.setConnectionListener(connectionListener)
            connectTask = scheduler.schedule(connectRunnable, CONNECT_TASK_DELAY, CONNECT_TASK_PERIOD)
        }
    }

    fun addEventListener(listener: BluetoothManager.IntentEventListener) {
        // Kept so connectRunnable can register it again before each connection attempt.
        eventListener = listener
        bluetoothManager.setEventListener(listener)
    }

    fun removeEventListener() {
        eventListener = null
        bluetoothManager.removeEventListener()
    }

    fun searchSensors(callback: AsyncCallback<Set<TabBattery>>): Boolean {

        Log.d(TAG, "searchSensors() called in $TAG")

        // A second call during a running search returns false and has no side effects. The flag is
        // cleared only in the two main-thread callbacks below.
        if (isSearchRunning) {
            return false
        }
        isSearchRunning = true
        detectedDevices.clear()
        bluetoothManager.setDetectionListener(detectionListener)

        bluetoothManager.refreshDetectedDevices(SEARCH_TIMEOUT, object: AndroidAsyncUtils.AndroidAsyncCallback<HashMap<BluetoothDevice, List<ParcelUuid>>>(bluetoothManager.bleCommandHandler) {

            override fun onCallbackMainThread(response: HashMap<BluetoothDevice, List<ParcelUuid>>) {
                bluetoothManager.removeDetectionListener()
                bluetoothManager.stopScanner(null)
                // The scanner's device map is ignored. The result is whatever the detection
                // listener added to detectedDevices.
                callback.onCallback(detectedDevices)
                isSearchRunning = false
            }

            override fun onErrorMainThread(t: Throwable) {
                bluetoothManager.removeDetectionListener()
                bluetoothManager.stopScanner(null)
                Log.e(TAG, "Error searching for TAB Batteries.", t)
                // The original throwable is only logged. The caller receives a fixed-message
                // RequestFailedException.
                callback.onError(RequestFailedException("Error searching for TAB Batteries."))
                isSearchRunning = false
            }
        })

        return true
    }

    fun stopSearch() {
        bluetoothManager.stopScanner(null)
        // Besides stopping the scan, this also drops any connection target and cancels the connect
        // task.
        destroy()
    }

    fun sendMessage(service: UUID, uuid: UUID, message: ByteArray, timeout: Int, callback: AsyncCallback<Boolean>) {
        Log.d(TAG, "sendMessage called for $service: $uuid with payload ${StringUtils.byteArrayToHexString(message)}")
        bluetoothManager.sendMessage(service, uuid, message, timeout, callback)
    }

    fun clearMessageQueue() {
        bluetoothManager.clearMessageQueue()
    }

    companion object {
        private const val TAG = "TABController"
        const val TAB_BATTERY_TYPE_A_PREFIX = "SMARTBAT-A"
        const val TAB_BATTERY_TYPE_B_PREFIX = "SMARTBAT-B"
        /**
         * Connect attempts are scheduled with no initial delay and then repeat every 3000 units of
         * the scheduler's period.
         */
        const val CONNECT_TASK_DELAY: Long = 0
        const val CONNECT_TASK_PERIOD: Long = 3000
        const val SEARCH_TIMEOUT = 5000L
    }
}
