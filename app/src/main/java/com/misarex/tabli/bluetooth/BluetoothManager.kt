/*
 * Manages one Bluetooth LE peripheral for the app. It scans for devices, connects by address or
 * name, and negotiates the MTU. It then discovers services and enables notifications on the
 * protocol's characteristics, and after that runs reads and writes one at a time through a queue.
 * Connecting follows a fixed chain: tryConnect, a detected-device match or a scan, triggerConnect,
 * then onConnectionStateChange, onMtuChanged, onServicesDiscovered, and enableReceiver for each
 * UUID, ending in CONNECTED. Messages go enqueue → flush → a GATT call, and are completed by
 * onCharacteristicWrite, by an immediate descriptor completion, or by TimeoutRunnable. The queue
 * and the current task are guarded by the queue lock, progress is reported to one connection
 * listener and one Intent listener, and setApplication must run first.
 */
package com.misarex.tabli.bluetooth

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import com.misarex.tabli.utils.PermissionUtils
import com.misarex.tabli.utils.SingleThreadScheduler
import com.misarex.tabli.utils.async.AndroidAsyncUtils
import com.misarex.tabli.utils.async.AsyncCallback
import com.misarex.tabli.utils.error.RequestFailedException

import java.util.LinkedList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Lint's missing-permission warnings are silenced for the whole class; runtime checks happen only
 * where PermissionUtils.isBluetoothPermissionEnabled is called: connect, scan start and stop, and
 * GATT teardown.
 */
@SuppressLint("MissingPermission")
class BluetoothManager {

    /**
     * Many methods use appContext!!, so calling them before setApplication throws
     * NullPointerException; only isBluetoothOn and startScan handle a null context.
     */
    private var appContext: Application? = null

    fun setApplication(app: Application) {
        appContext = app
    }

    companion object {
        internal val TAG: String = "BluetoothManager"

        const val STOP_BLE_EVENT: String = "android.intent.action.STOP_BLE"
        const val BLE_CONNECTED: String = "BLE_GATT_CONNECTED"
        const val BLE_DISCONNECTED: String = "BLE_GATT_DISCONNECTED"
        const val SENSOR_UUID: String = "SENSOR_UUID"
        const val BLE_DEVICE_ADDRESS: String = "BLE_DEVICE_ADDRESS"
        /**
         * Scan length in milliseconds used when tryConnect finds no matching detected device:
         * 30000 ms is a 30 second scan.
         */
        const val LONG_SCAN_PERIOD: Long = 30000
        /**
         * Action names below are set on Intents handed to the IntentEventListener; EXTRA_DATA and
         * CHARACTERISTIC_ID are the extra keys added by the characteristic overload of
         * broadcastUpdate.
         */
        const val CHARACTERISTIC_CHANGED_EVENT: String = "GATT_CHANGED_EVENT"
        const val CHARACTERISTIC_READ_EVENT: String = "GATT_READ_EVENT"
        const val EXTRA_DATA: String = "BLE_EXTRA_DATA"
        const val CHARACTERISTIC_ID: String = "BLE_CHARACTERISTIC_ID"
        const val DEVICE_DOES_NOT_SUPPORT_BLE: String = "NOT_SUPPORTED"
        const val ERROR_STARTING_BLE_SCAN: String = "ERROR_STARTING_BLE_SCAN"

        /**
         * enableMessageReceiver writes ENABLE_NOTIFICATION_VALUE to this descriptor; a
         * characteristic that lacks it is treated as already enabled.
         */
        private val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Number of back to back failed messages after which the GATT connection is closed
         * and the message queue is cleared.
         */
        const val CONSECUTIVE_MESSAGE_FAILS_LIMIT: Int = 5

        /**
         * Requested right after the link comes up; onMtuChanged turns the granted value into
         * mtuLength, and service discovery starts only after that callback.
         */
        const val MAX_REQUEST_MTU = 517
    }

    /**
     * Starts at the requested MTU and is overwritten in onMtuChanged.
     */
    private var mtuLength: Int = MAX_REQUEST_MTU
    internal var bluetoothManager: android.bluetooth.BluetoothManager? = null
    /**
     * The current GATT client. It is replaced inside the runnable posted by triggerConnect and set
     * to null by disconnectGatt; the message code reads it while holding the queue lock.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Main-looper handler that runs connectGatt, discoverServices, the receiver-enabling step and
     * the scan-stop runnable; disconnect removes every pending post from it.
     */
    val bleCommandHandler: Handler = Handler(Looper.getMainLooper())
    internal var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    /**
     * isConnected becomes true only after every receiver is enabled. Both it and isConnecting are
     * cleared in disconnectGatt, and while either is true triggerConnect refuses to start another
     * connection.
     */
    internal var isConnected: AtomicBoolean = AtomicBoolean(false)
    private var isConnecting: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set by startScan and cleared by stopScanner; while true, another startScan returns the
     * "Already scanning" message.
     */
    private var isScanning: AtomicBoolean = AtomicBoolean(false)
    /**
     * Kept so every later scan result can retry the match for the same target through
     * detectionListener.
     */
    private var deviceAddress: String? = null
    var bluetoothDevice: BluetoothDevice? = null
    private var protocol: BluetoothProtocol? = null
    /**
     * The callback of the most recent startScan; stopScanner uses it when given null, and
     * disconnectGatt stops it.
     */
    private var lastScanCallback: ScanCallback? = null
    /**
     * One instance serves every refreshDetectedDevices scan, which clears its hashMap first.
     */
    private val bleDeviceScanCallback = BleDetectionScanCallback()

    /**
     * Stores the target and protocol, installs the auto-connect listener, then either connects at
     * once to a device found in the last scan or starts a 30 second scan with no callback. Later
     * matches come through searchAndTriggerConnect, which matches by address only. protocol must
     * be non-null by the time the connect runnable runs, because triggerConnect dereferences it
     * with !!.
     */
    fun tryConnect(deviceAddress: String, name: String? = null, protocol: BluetoothProtocol?) {
        Log.d(TAG, "tryConnect() called for device $deviceAddress")
        this.deviceAddress = deviceAddress
        this.protocol = protocol
        setDetectionListener(detectionListener)

        // The let block evaluates to Unit, not null, so the scan fallback runs only when
        // getDetected returns null.
        getDetected(this.deviceAddress!!, name)?.let { bluetoothDevice ->
            Log.d(
                TAG, "Detected device with address $deviceAddress or name $name " +
                            "triggering connect now."
            )

            if (!triggerConnect(bluetoothDevice)) {
                Log.i(TAG, "Already connecting or connected. Did not attempt to connect again.")
            }
        } ?: refreshDetectedDevices(LONG_SCAN_PERIOD, null)
    }

    /**
     * Runs for every scan result of any device and searches the whole detected map again for the
     * stored address, so the connect happens on the first result that puts the target into the
     * map.
     */
    private val detectionListener: BleDetectionListener =
        object : BleDetectionListener {
            override fun onBleDeviceDetection(
                device: BluetoothDevice,
                serviceUuids: List<ParcelUuid>,
                deviceName: String?,
                manufacturerData: ByteArray?
            ) {
                // Trigger connect on device detection
                deviceAddress?.let { searchAndTriggerConnect(it) }
            }
        }

    private fun searchAndTriggerConnect(deviceAddress: String) {
        getDetected(deviceAddress, null)?.let { bluetoothDevice ->
            Log.d(
                TAG, "Detected BLE device with address: $bluetoothDevice, " +
                        "initiating connect."
            )

            if (!triggerConnect(bluetoothDevice)) {
                Log.i(TAG, "Already connecting or connected. Did not attempt to connect again.")
            }
        }
    }

    /**
     * Returns false when a connection is already active or pending, or when permission is missing.
     * isConnecting is set before the connect is posted, so repeated detections while the post is
     * pending do not start a second attempt. connectGatt uses autoConnect false and the protocol's
     * transport type. The GATT service cache is refreshed right after, before discovery happens
     * later.
     */
    private fun triggerConnect(bluetoothDevice: BluetoothDevice): Boolean {
        var result = false
        if (!isConnected.get() && !isConnecting.get()) {
            Log.d(TAG, "Triggered connect to device ${bluetoothDevice.address}")
            if (!PermissionUtils.isBluetoothPermissionEnabled(appContext!!)) {
                return false
            }
            result = true
            isConnecting.set(true)
            this.bluetoothDevice = bluetoothDevice
            // Closes any earlier client so this manager holds at most one GATT connection.
            bluetoothGatt?.close()
            bleCommandHandler.post {
                bluetoothGatt = bluetoothDevice.connectGatt(
                        appContext,
                        false,
                        gattCallback,
                        protocol!!.bluetoothTransportType)
                clearServicesCache(bluetoothGatt!!)
            }
        }
        return result
    }

    interface IntentEventListener {
        fun onEvent(intent: Intent)
    }

    /**
     * Removing all handler posts also drops the stop runnable of a running refreshDetectedDevices
     * scan, so that scan's callback is never invoked. The method always returns true.
     */
    fun disconnect(fireEvent: Boolean = true): Boolean {
        Log.d(TAG, "Called disconnect() in BluetoothManager.")
        bleCommandHandler.removeCallbacksAndMessages(null)
        stopScanner(bleDeviceScanCallback)
        disconnectGatt(bluetoothGatt, fireEvent)
        return true
    }

    /**
     * Drives the connection steps in order; each step is started from the previous callback, so
     * none of them may be skipped.
     */
    private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            Log.d(
                TAG, "Connection state changed to: " + (status == BluetoothGatt.GATT_SUCCESS) +
                        ", status: " + status + ", connection: " +
                        (newState == BluetoothProfile.STATE_CONNECTED)
            )
            // Taken only when the status is a failure and the new state is not connected. This
            // teardown passes fireEvent false, so listeners get no DISCONNECTED event. A failing
            // status together with STATE_CONNECTED still goes through the when below.
            if (status != BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_CONNECTED) {
                Log.e(TAG, "Connection changed, but GATT result was false. Disconnecting BT adapter && GATT.")
                disconnectGatt(gatt, false)
                return
            }

            when (newState) {
                // Reports CONNECTING, stops scanning, then asks for the MTU; if onMtuChanged never
                // arrives, discovery never starts.
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "Connection to BLE device succeeded. Continue with service discovery, stop BLE scanner.")
                    fireConnectionEvent(BleConnectionStatus.CONNECTING)
                    stopScanner(bleDeviceScanCallback)
                    gatt?.requestMtu(MAX_REQUEST_MTU)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.e(TAG, "BLE device disconnected. Disconnecting GATT to cleanup resources used.")
                    // Uses the default fireEvent, so listeners get DISCONNECTED and the
                    // BLE_DISCONNECTED Intent.
                    disconnectGatt(gatt)
                }
                else -> {
                    Log.e(TAG, "Connecting or disconnecting BLE device.")
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            Log.i(TAG, "onMtuChanged to $mtu")
            // The actual MTU in bluetooth communication is always three less than the negotiated MTU
            mtuLength = if (mtu == MAX_REQUEST_MTU) {
                MAX_REQUEST_MTU - 5
            } else {
                mtu - 3
            }

            // Any exception from discovery is swallowed, leaving isConnecting true with no further
            // event.
            try {
                discoverBleServices(gatt, bluetoothDevice)
            } catch (e: Throwable) {
                return
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            Log.d(TAG, "Services just discovered with status $status")
            // Fired before the status check, so listeners see DISCOVERING_SERVICES even when
            // discovery failed and DISCONNECTED follows through disconnect().
            fireConnectionEvent(BleConnectionStatus.DISCOVERING_SERVICES)

            val services = gatt?.services
            Log.d(TAG, "Discovered ${services?.size} services! Services: $services")

            // Validate GATT success status
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Failure while discovering BLE services. Status is not GATT_SUCCESS.")
                disconnect()
                return
            }

            // Posted to the main handler. If protocol or its serviceUUID is null nothing runs, and
            // the connection stays in the connecting state.
            bleCommandHandler.post {
                protocol?.serviceUUID?.let { serviceUuid ->
                    // Only unique UUIDs are listed here, as no reason to enable the same UUID twice
                    val receiverUUIDs = mutableSetOf<UUID>().apply {
                        // The set drops duplicates: writes [A, B] and reads [B, C] give {A, B, C},
                        // so three descriptor messages are queued.
                        addAll(protocol!!.writeCharacteristics)
                        addAll(protocol!!.readCharacteristics)
                    }

                    // With no characteristics to enable, the connection is complete as soon as
                    // services are known.
                    if (receiverUUIDs.isEmpty()) {
                        Log.d(TAG, "No receivers to enable, connection procedure finished.")
                        fireConnectionEvent(BleConnectionStatus.CONNECTED)
                        isConnected.set(true)
                        broadcastUpdate(BLE_CONNECTED)
                        return@post
                    }

                    // Each enableReceiver queues a DescriptorMessage, and the queue completes them
                    // in order. The callback of the last index, for example index 2 of three,
                    // marks the connection CONNECTED and sets isConnected.
                    for ((index, characteristicUUID) in receiverUUIDs.withIndex()) {
                        Log.d(TAG, "onServicesDiscovered() enabling characteristic receiver for $characteristicUUID")
                        enableReceiver(
                            serviceUuid, characteristicUUID,
                            object : AsyncCallback<Boolean> {
                                override fun onCallback(response: Boolean) {
                                    // false: the device refused the descriptor write.
                                    if (!response) return onError(IllegalStateException("Descriptor write refused"))
                                    Log.d(TAG, "Enabling characteristic $characteristicUUID notification succeeded!!")
                                    if (index == receiverUUIDs.size - 1){
                                        fireConnectionEvent(BleConnectionStatus.CONNECTED)
                                        isConnected.set(true)
                                        broadcastUpdate(BLE_CONNECTED)
                                    }
                                }

                                override fun onError(t: Throwable) {
                                    Log.e(TAG, "Enabling service notifications failed! ", t)
                                    // A failure for any characteristic tears down the connection
                                    // and fires DISCONNECTED.
                                    disconnectGatt(gatt)
                                }
                            },
                        )
                    }
                }
            }
        }

        // API 33 and later form. The notification is turned into a CHARACTERISTIC_CHANGED_EVENT
        // Intent that carries the characteristic UUID string and the bytes.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            Log.d(TAG, "Received characteristic change event for: ${characteristic.uuid}")
            broadcastUpdate(CHARACTERISTIC_CHANGED_EVENT, characteristic, value)
        }

        // Form used before API 33; a null characteristic is dropped without an event.
        @Deprecated("Deprecated in API level 33")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            Log.d(TAG, "Received characteristic change event for: ${characteristic?.uuid}")
            characteristic?.let {
                broadcastUpdate(CHARACTERISTIC_CHANGED_EVENT, it, it.value)
            }
        }

        // Read results are passed on as CHARACTERISTIC_READ_EVENT Intents with the same extras as
        // notifications.
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            Log.d(TAG, "Characteristic: ${characteristic.uuid} read with status $status")
            broadcastUpdate(CHARACTERISTIC_READ_EVENT, characteristic, value)
        }

        @Deprecated("Deprecated in API level 33")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            Log.d(TAG, "Characteristic: ${characteristic?.uuid} read with status $status")
            characteristic?.let {
                broadcastUpdate(CHARACTERISTIC_READ_EVENT, it, it.value)
            }
        }

        // Descriptor write responses complete the current descriptor task and start the next one.
        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            Log.d(TAG, "Descriptor write received callback. Result: $status")
            triggerDescriptorCallback(status)
        }

        // Write responses complete the current queued task and start the next one.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            Log.d(TAG, "Characteristic write received callback. Result: $status")
            triggerCharacteristicCallback(status)
        }
    }

    /**
     * Returns without any change when permission is missing, leaving the flags as they were.
     */
    private fun disconnectGatt(gatt: BluetoothGatt?, fireEvent: Boolean = true) {
        Log.d(TAG, "disconnectGatt() called!")
        if (!PermissionUtils.isBluetoothPermissionEnabled(appContext!!)) {
            return
        }
        // Closes both the client passed in and the stored one, because a callback may report a
        // client other than bluetoothGatt.
        gatt?.disconnect()
        gatt?.close()
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
        isConnecting.set(false)
        isConnected.set(false)

        // Call this method preventively in case BLE scan is not yet stopped.
        stopScanner(lastScanCallback)

        // Turns the adapter off when bluetoothManager is set; startScan turns it on again before
        // scanning.
        bluetoothManager?.adapter?.disable()
        // Removing the detection listener ends auto-connect, so tryConnect must be called again to
        // resume it.
        removeDetectionListener()
        if (fireEvent) {
            fireConnectionEvent(BleConnectionStatus.DISCONNECTED)
            broadcastUpdate(BLE_DISCONNECTED)
        }
    }

    /**
     * Check if BT is ON or OFF
     */
    fun isBluetoothOn(): Boolean {
        // Sets up the adapter lazily and returns false when there is no context or no adapter.
        appContext?.let {
            initBluetoothAdapter(it)
        }
        bluetoothAdapter?.let {
            return it.isEnabled
        }
        return false
    }

    /**
     * Initializes Bluetooth adapter.
     */
    private fun initBluetoothAdapter(context: Context) {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothAdapter == null) {
            // Runs only once; later calls keep the first adapter.
            bluetoothAdapter =
                (context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter
        }
    }

    /**
     * Returns null when a scan was started, otherwise a message naming the reason. Checks run in
     * order: context, adapter, permission, adapter power, already scanning, BLE support, scanner.
     * The permission and "already scanning" returns leave isScanning untouched. A powered-off
     * adapter is switched on and the calling thread sleeps 1000 ms.
     */
    private fun startScan(
            filters: List<ScanFilter>?,
            settings: ScanSettings?,
            bleScanCallback: ScanCallback,
            postScanRunnable: Runnable,
            scanPeriod: Long
    ): String? {
        lastScanCallback = bleScanCallback

        appContext?.let {
            // Necessary for BLE scanning!
            initBluetoothAdapter(it)
        } ?: kotlin.run {
            isScanning.set(false)
            return "Cannot continue with device scan, because appContext is NULL!"
        }

        if (bluetoothAdapter == null) {
            isScanning.set(false)
            return "Cannot scan for BLE devices, because BluetoothAdapter instance is null."
        }

        if (!PermissionUtils.isBluetoothPermissionEnabled(appContext!!)) {
            return "Bluetooth permissions not allowed. Cannot start scanning for BLE sensors."
        }

        bluetoothAdapter?.let {
            // Ensure that Bluetooth adapter is ON before scanning
            if (!it.isEnabled) {
                // If enable() returns true, the one-second sleep gives the adapter time to turn on
                // before the scanner is requested.
                val isOn = it.enable()
                if (isOn) {
                    try {
                        Thread.sleep(1000)
                    } catch (ex: InterruptedException) {
                        isScanning.set(false)
                        return "InterruptedException waiting Bluetooth adapter to turn ON."
                    }
                } else {
                    isScanning.set(false)
                    return "Unable to turn on Bluetooth adapter! Returning from method startScan()."
                }
            }
        }

        if (isScanning.get()) {
            return "Already scanning for BLE devices. Returning from method startScan()."
        }

        // Set before the BLE feature check, so every later early return has to clear it again.
        isScanning.set(true)

        // Check if device supports BLE and return, in case that is not the case
        if (!appContext!!.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            isScanning.set(false)
            return "Device does not support BLE!"
        }

        if (bluetoothLeScanner == null){
            bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
        }

        // Return if BLE scanner is not available
        if (bluetoothLeScanner == null) {
            isScanning.set(false)
            return "BLE scanner is not available. Cannot scan for BLE devices!"
        }

        // If starting the scan throws, ERROR_STARTING_BLE_SCAN is sent and the error returned.
        try {
            Log.d(TAG, "Starting BLE scan!")
            bluetoothLeScanner?.flushPendingScanResults(bleScanCallback)

            // Filters apply only when both filters and settings are given; refreshDetectedDevices
            // passes null for both, so its scans are unfiltered.
            if (filters != null && settings != null) {
                Log.d(TAG, "bluetoothLeScanner?.startScan() called with filters $filters and settings $settings")
                bluetoothLeScanner?.startScan(filters, settings, bleScanCallback)
            } else {
                Log.d(TAG, "bluetoothLeScanner?.startScan() called")
                bluetoothLeScanner?.startScan(bleScanCallback)
            }
        } catch (throwable: Throwable) {
            Log.e(TAG, "Error flushing pending scan results or starting BLE scan!", throwable)
            isScanning.set(false)
            broadcastUpdate(ERROR_STARTING_BLE_SCAN)
            return "Error flushing pending scan results or starting BLE scan!"
        }

        fireConnectionEvent(BleConnectionStatus.SEARCHING)

        // Ends the scan after scanPeriod milliseconds on the main handler, for example 30000 ms
        // for tryConnect.
        bleCommandHandler.postDelayed(postScanRunnable, scanPeriod)

        return null
    }

    /**
     * Clears the map that getDetected searches and the callback's own hashMap. On success the
     * callback gets that hashMap when the scan stops. On a start error it gets
     * RequestFailedException with the message, and no stop runnable is posted.
     */
    fun refreshDetectedDevices(
        scanPeriod: Long,
        callback: AndroidAsyncUtils.AndroidAsyncCallback<HashMap<BluetoothDevice, List<ParcelUuid>>>?
    ) {
        Log.d(TAG, "Called refreshDetectedDevices which triggers BLE device scan.")
        detectedBleDevicesHashMap.clear()
        bleDeviceScanCallback.hashMap.clear()

        val stopRunnable = Runnable {
            stopScanner(bleDeviceScanCallback)
            callback?.onCallback(bleDeviceScanCallback.hashMap)
        }

        val error: String? = startScan(null, null, bleDeviceScanCallback, stopRunnable, scanPeriod)

        error?.let {
            Log.d(TAG, "Scanning for BLE devices failed! Error: $it")
            callback?.onError(RequestFailedException(it))
        }
    }

    /**
     * Uses lastScanCallback when given null and fetches the scanner lazily. Pending results are
     * flushed before stopping so buffered results still reach the callback. Errors are only
     * logged, for example when Bluetooth is off. The early returns for a null callback, a null
     * scanner or missing permission skip clearing isScanning.
     */
    fun stopScanner(callback: ScanCallback?) {
        try {
            var scanCallback = callback

            if (scanCallback == null) {
                scanCallback = lastScanCallback
            }

            if (scanCallback == null) {
                Log.e(
                    TAG, "Cannot stop scanner, because callback is null!"
                )
                return
            }

            // Validate scanner instance
            if (bluetoothLeScanner == null) {
                bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
            }

            if (bluetoothLeScanner == null) {
                Log.e(TAG, "Bluetooth LE scanner instance is null! Cannot stop the scanner.")
                return
            }
            if (!PermissionUtils.isBluetoothPermissionEnabled(appContext!!)) {
                return
            }
            Log.d(TAG, "flushPendingScanResults and stopScan called with cb: $scanCallback")
            bluetoothLeScanner?.flushPendingScanResults(scanCallback)
            bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Throwable) {
            Log.e(
                TAG,
                "Error stopping BLE scanner. This might happen when BLE is turned " +
                            "OFF while scanning.",
                e
            )
        }

        isScanning.set(false)
    }

    /**
     * Concurrent because scan callbacks write it while connect code reads it. It is cleared at the
     * start of each refreshDetectedDevices.
     */
    private var detectedBleDevicesHashMap : ConcurrentHashMap<BluetoothDevice, List<ParcelUuid>>
            = ConcurrentHashMap()

    /**
     * Inner class so scan results can update the outer detected map and call the outer detection
     * listener.
     */
    inner class BleDetectionScanCallback : ScanCallback() {
        val hashMap = HashMap<BluetoothDevice, List<ParcelUuid>>()

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            with(result) {
                val listOfServices = ArrayList<ParcelUuid>()
                // Copies the advertised service UUIDs; a missing scan record gives an empty list.
                for (service in result?.scanRecord?.serviceUuids ?: emptyList()) {
                    listOfServices.add(service)
                }

                // Carries the raw advertisement bytes of the scan record, passed to the listener
                // as manufacturerData.
                val manufacturerData: ByteArray? = result?.scanRecord?.bytes
                val bluetoothDevice: BluetoothDevice? = result?.device

                bluetoothDevice?.let {
                    // BluetoothDevice equality compares addresses, so a repeated advertisement
                    // replaces the entry with the newest service list.
                    hashMap[it] = listOfServices
                    detectedBleDevicesHashMap[it] = listOfServices

                    // The name falls back to the advertised name in the scan record when the
                    // device has no name of its own.
                    detectionListeners?.onBleDeviceDetection(
                        it,
                        listOfServices,
                        if (it.name == null) result?.scanRecord?.deviceName else it.name,
                        manufacturerData
                    )
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Device scan failed with error code: $errorCode")
            // Stops this callback and clears isScanning; the stop runnable already posted by
            // startScan still runs later.
            stopScanner(this)
        }
    }

    /**
     * Finds a detected device by MAC address (ignoring case and colons) or by name.
     */
    private fun getDetected(address: String, name: String?): BluetoothDevice? {
        // A device matches when its address, uppercased with colons removed, equals the normalized
        // input, or when its non-null name equals name. For example "aa:bb:cc:dd:ee:ff" becomes
        // "AABBCCDDEEFF". With name null only the address can match. The first match in map order
        // is returned, and an empty map gives null.
        if (detectedBleDevicesHashMap.isEmpty()) {
            return null
        }

        val mac =
                address
                        .uppercase(Locale.ROOT)
                        .replace(":", "")
                        .trim()
        // Destructuring takes only the entry key, which is the device.
        for ((currentDevice) in detectedBleDevicesHashMap.entries) {
            if (mac != currentDevice.address.uppercase(Locale.ROOT).replace(":", "")
                            .trim() &&
                            (currentDevice.name == null || currentDevice.name != name)
            ) {
                continue
            }
            Log.d(TAG, "Detected BLE device with address: $mac")
            return currentDevice
        }

        return null
    }

    /**
     * A single slot, not a list: tryConnect installs detectionListener here and disconnectGatt
     * clears it.
     */
    private var detectionListeners: BleDetectionListener? = null

    fun setDetectionListener(listener: BleDetectionListener) {
        detectionListeners = listener
    }

    fun removeDetectionListener() {
        detectionListeners = null
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// BLE connection event handling  ////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////

    private var connectionListener: BluetoothConnectionListener? = null

    /**
     * Single status listener; a new one replaces the previous one.
     */
    fun setConnectionListener(listener: BluetoothConnectionListener) {
        connectionListener = listener
    }

    fun removeConnectionListener() {
        connectionListener = null
    }

    /**
     * Called from handler posts on the main thread and directly from gattCallback, so the listener
     * must cope with either thread.
     */
    internal fun fireConnectionEvent(status: BleConnectionStatus) {
        Log.d(TAG, "Firing event with status $status to listener")
        connectionListener?.onConnectionChange(status)
    }

    /**
     * Clears the cached GATT services by invoking the hidden refresh() method via reflection.
     */
    private fun clearServicesCache(gatt: BluetoothGatt?) {
        // Failures to find or invoke the method are only logged and do not stop the connect.
        if (gatt == null) {
            Log.e(TAG, "Cannot clear services cache, because GATT is null!")
            return
        }

        try {
            val refresh = gatt.javaClass.getMethod("refresh")
            refresh.invoke(gatt)
        } catch (e: Exception) {
            Log.e(TAG, "Error invoking refresh method for gatt.", e)
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////// GATT /////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Discover BLE services.
     */
    private fun discoverBleServices(gatt: BluetoothGatt?, device: BluetoothDevice?) {
        // A null client or device fires DISCONNECTED through disconnectGatt. Discovery itself is
        // posted to the main handler, and a false return from discoverServices tears down through
        // disconnect().
        if (gatt == null) {
            Log.e(TAG, "Cannot discover BLE services because GATT is NULL!")
            disconnectGatt(gatt)
            return
        }

        if (device == null) {
            Log.e(TAG, "Cannot discover BLE services because BLE device instance is NULL!")
            disconnectGatt(gatt)
            return
        }

        bleCommandHandler.post {
            if (!gatt.discoverServices()) {
                Log.e(TAG, "Discovering BLE services failed!")
                disconnect()
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////// UART EVENTS /////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private var intentUpdateListener: IntentEventListener? = null

    /**
     * Single Intent listener; every broadcastUpdate overload reaches only this one.
     */
    fun setEventListener(listener: IntentEventListener) {
        intentUpdateListener = listener
    }

    fun removeEventListener() {
        intentUpdateListener = null
    }

    private fun fireBroadcastEvent(intent: Intent) {
        intentUpdateListener?.onEvent(intent)
    }

    /**
     * Synchronized on this manager. Listener exceptions are logged and not passed to the caller.
     */
    @Synchronized
    internal fun broadcastUpdate(action: String) {
        val intent = Intent(action)
        try {
            fireBroadcastEvent(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending broadcasting intent action $action", e)
        }
    }

    /**
     * Adds the bytes under EXTRA_DATA and the UUID string under CHARACTERISTIC_ID; a null
     * characteristic puts the string "null".
     */
    private fun broadcastUpdate(
        action: String,
        characteristic: BluetoothGattCharacteristic?,
        value: ByteArray
    ) {
        val intent = Intent(action)

        intent.putExtra(EXTRA_DATA, value)
        intent.putExtra(CHARACTERISTIC_ID, characteristic?.uuid.toString())

        try {
            fireBroadcastEvent(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending broadcasting intent action $action", e)
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// UART MESSAGES ////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private var task: BleMessage? = null

    /**
     * IDs come from incrementAndGet, so the first message gets 1. The task field above holds the
     * one message in flight; while it is non-null, flush starts nothing new.
     */
    private var messageCounter: AtomicLong = AtomicLong(0)

    private val queue: LinkedList<BleMessage> = LinkedList<BleMessage>()
    /**
     * Runs TimeoutRunnable after a started message's timeout unless the response cancels it first.
     */
    private val timeoutScheduler = SingleThreadScheduler()

    /**
     * Reset whenever a message starts. When it reaches CONSECUTIVE_MESSAGE_FAILS_LIMIT, the
     * connection and the queue are dropped.
     */
    private var consecutiveMessageFails = 0

    /**
     * Queues a write, then tries to start it at once. The callback gets true or false from the
     * write response, or an error when the write cannot start or times out.
     */
    internal fun sendMessage(
        service: UUID,
        txServiceCharacteristic: UUID,
        message: ByteArray,
        timeout: Int,
        callback: AsyncCallback<Boolean>
    ) {
        enqueue(
            CharacteristicMessage(
                messageCounter.incrementAndGet(),
                message,
                service,
                txServiceCharacteristic,
                timeout.toLong(),
                callback
            )
        )
        flush()
    }

    /**
     * Completes when the device answers the descriptor write, or at once in flush when the
     * characteristic has no descriptor.
     */
    private fun enableReceiver(
        service: UUID,
        characteristic: UUID,
        callback: AsyncCallback<Boolean>
    ) {
        enqueue(
            DescriptorMessage(
                messageCounter.incrementAndGet(),
                service,
                characteristic,
                callback
            )
        )
        flush()
    }

    private fun enqueue(request: BleMessage) {
        synchronized(queue) { queue.addLast(request) }
    }

    /**
     * Pending messages are dropped without their callbacks being called; the task in flight is
     * unaffected.
     */
    fun clearMessageQueue() {
        synchronized(queue) {
            Log.d(TAG, "Clearing ${queue.size} messages from the queue.")
            queue.clear()
        }
    }

    /**
     * Starts at most one task. JVM monitors are reentrant, so the nested lock taking in the
     * methods called here is allowed.
     */
    private fun flush() {
        synchronized(queue) {
            if (task != null) {
                // Already handling a task, do nothing
                return
            }

            // Messages whose callback already ran are skipped, so only unresolved requests reach
            // the device.
            while (!queue.isEmpty()) {
                val message = queue.removeFirst()
                if (!message.isCallbackCalled) {
                    // Make this the current task and break
                    task = message
                    break
                }
            }

            if (task == null) {
                Log.d(TAG, "Task is null, returning from method flush().")
                return
            }
        }

        // Handle current task
        var started = true

        synchronized(queue) {
            val startedTask = task
            // A descriptor task completes in onDescriptorWrite, or at once in
            // enableMessageReceiver when there is no descriptor to write.
            if (startedTask is DescriptorMessage) {
                started = enableMessageReceiver(startedTask)
            } else if (startedTask is CharacteristicMessage) {
                started = sendMessage(startedTask)
            }

            Log.i(TAG, "Started send message request for ID: ${task?.id} at " +
                        "${System.currentTimeMillis()}")

            // Reset fail counter if sending was successful
            if (started) {
                consecutiveMessageFails = 0

                // Only started messages get a timeout, and not when their answer already came
                // during the start.
                task?.takeIf { it === startedTask }?.let {
                    it.timeoutTask = timeoutScheduler.executeAfterDelay(TimeoutRunnable(it), it.timeout)
                }
            }
        }

        // Operation failed to start
        if (!started) {
            // The failure path resolves the task through getTaskCallback, which clears it, then
            // flushes the next queued message.
            consecutiveMessageFails++
            val failedTask = task
            Log.e(TAG, "Operation failed to start for task with ID: ${failedTask?.id}")
            val callback = getTaskCallback()
            if (callback != null) {
                Log.e(
                    TAG,
                    "Operation start failed in BLE service for task with ID: ${failedTask?.id}! " +
                                "$consecutiveMessageFails consecutive fails."
                )

                // Example: with four failures already counted, the fifth makes the counter 5, so
                // the connection is torn down and the queue cleared before the error is reported.
                if (consecutiveMessageFails >= CONSECUTIVE_MESSAGE_FAILS_LIMIT) {
                    disconnectGatt(bluetoothGatt)
                    clearMessageQueue()
                }

                failedTask?.timeoutTask?.cancel()

                // Short pause before notifying that sending failed
                Thread.sleep(10)

                // The failed caller gets IllegalStateException; callers that time out get
                // TimeoutException instead.
                callback.onError(
                    IllegalStateException(
                        "Operation failed to start. Cannot send message to BLE " +
                                    "device!"
                    )
                )
            }
            flush()
        }
    }

    /**
     * Resolves through getTaskCallback, which acts on whichever task is current, clears it, and
     * returns null when that callback already ran. Then the next queued message is flushed.
     */
    inner class TimeoutRunnable(val task: BleMessage) : Runnable {
        override fun run() {
            getTaskCallback()?.also {
                Log.e(
                    TAG,
                    "Timeout exception occurred in UartService waiting for callback! Task " +
                                "ID: ${task.id} at ${System.currentTimeMillis()}"
                )
                it.onError(TimeoutException("Timeout exception occurred while " +
                            "waiting for GATT response!"))
            }
            flush()
        }
    }

    /**
     * Returns whether the request was handed to the stack. A missing service or characteristic
     * sends DEVICE_DOES_NOT_SUPPORT_BLE. A null payload means a read.
     */
    private fun sendMessage(message: CharacteristicMessage): Boolean {
        var success = false

        val service: BluetoothGattService?
        synchronized(queue) {
            if (bluetoothGatt == null) {
                Log.e(TAG, "Bluetooth GATT is null! Cannot send message.")
                return false
            }
            service = bluetoothGatt?.getService(message.service)
        }

        // Validate RX service which receives TXs characteristic changes
        if (service == null) {
            Log.e(TAG, "RX service not found. Returning from method.")
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_BLE)
            return false
        }

        // Validate RX characteristics
        val characteristic: BluetoothGattCharacteristic? =
            service.getCharacteristic(message.characteristic)
        if (characteristic == null) {
            Log.e(TAG, "RX characteristics not found. Returning from method.")
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_BLE)
            return false
        }

        if (message.message == null) {
            // Read characteristic message
            return bluetoothGatt?.readCharacteristic(characteristic) == true
        } else {
            // Write characteristic message
            synchronized(queue) {
                // For android 12 and lower
                if (SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    // Default write type asks for a response, which arrives in
                    // onCharacteristicWrite and completes the task.
                    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    // Before API 33 both the local setValue and the write request must return
                    // true.
                    val setValue = characteristic.setValue(message.message)
                    val writeCharacteristic = bluetoothGatt?.writeCharacteristic(characteristic)
                    if (setValue && writeCharacteristic == true) {
                        success = true
                    }
                } else {
                    // For android 13 and above
                    val result = bluetoothGatt?.writeCharacteristic(
                        characteristic,
                        message.message,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    )
                    // From API 33 the write call returns a status code instead of a boolean.
                    if (result == BluetoothStatusCodes.SUCCESS) {
                        success = true
                    }
                }
            }
        }

        return success
    }

    /**
     * Returns whether notification enabling started, sending DEVICE_DOES_NOT_SUPPORT_BLE when the
     * client, service or characteristic is missing. The services are logged first to show what the
     * device exposes.
     */
    private fun enableMessageReceiver(message: DescriptorMessage): Boolean {
        Log.d(TAG, "Sending descriptor message to BLE characteristic: ${message.characteristic}")

        val service: BluetoothGattService?
        synchronized(queue) {
            if (bluetoothGatt == null) {
                Log.e(TAG, "BluetoothGatt is null. Enabling TX notifications failed.")
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_BLE)
                return false
            }

            for (service in bluetoothGatt!!.services) {
                Log.d(TAG, "enableMessageReceiver: discovered service: ${service.uuid}")
            }

            Log.d(TAG, "enableMessageReceiver: trying to discover: ${message.service}")
            service = bluetoothGatt?.getService(message.service)
        }

        // Validate RX service which receives TXs characteristic changes
        if (service == null) {
            Log.e(
                TAG,
                "Service not found. Enabling characteristic notifications failed. " +
                            "Returning from method."
            )
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_BLE)
            return false
        }

        // Validate RX characteristics
        val characteristic = service.getCharacteristic(message.characteristic)
        if (characteristic == null) {
            Log.e(
                TAG,
                "Characteristic not found. Enabling notifications failed. Returning " +
                            "from method."
            )
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_BLE)
            return false
        }

        val descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID)

        // Some devices do not have any indication descriptor at all, allow to receive messages.
        if (descriptor == null) {
            // No configuration descriptor: the task is completed right away as success.
            triggerDescriptorCallback(BluetoothGatt.GATT_SUCCESS)
            return true
        }

        synchronized(queue) {
            // setCharacteristicNotification turns on local delivery of notifications for this
            // characteristic; the descriptor write then completes the task in onDescriptorWrite.
            if (!bluetoothGatt!!.setCharacteristicNotification(characteristic, true)) {
                return false
            }
            if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return bluetoothGatt!!.writeDescriptor(
                    descriptor,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                ) == BluetoothStatusCodes.SUCCESS
            } else {
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                return bluetoothGatt!!.writeDescriptor(descriptor)
            }
        }
    }

    /**
     * Takes the task's callback at most once. Success needs a success status and a task that is
     * not a CharacteristicMessage. The timeout is cancelled and task cleared under the lock; the
     * callback then runs outside the lock, followed by flush for the next message.
     */
    private fun triggerDescriptorCallback(status: Int) {
        var callback: AsyncCallback<Boolean>? = null
        var success = false

        synchronized(queue) {
            if (task == null) {
                Log.e(
                    TAG,
                    "onDescriptorWrite: Task is null, but we received response for writing " +
                                "descriptor. Result is $status"
                )
            } else {
                if (!task!!.isCallbackCalled) {
                    callback = task!!.callback
                    task!!.isCallbackCalled = true

                    if (task is CharacteristicMessage) {
                        Log.e(
                            TAG,
                            "onDescriptorWrite: Task is not instance of DescriptorMessage. " +
                                        "Error!"
                        )
                    } else if (status == BluetoothGatt.GATT_SUCCESS) {
                        success = true
                    }
                }
            }

            Log.d(
                TAG,
                "Received response and cancelling timeout task for message with ID: " +
                            "${task?.id}"
            )
            task?.timeoutTask?.cancel()
            task = null
        }

        callback?.onCallback(success)
        flush()
    }

    /**
     * Same steps as the descriptor variant. Here the timeout is cancelled only when the callback
     * had not yet run, while task is cleared in every case so the queue can continue.
     */
    private fun triggerCharacteristicCallback(status: Int) {
        var callback: AsyncCallback<Boolean>? = null
        var success = false

        synchronized(queue) {
            if (task == null) {
                Log.e(
                    TAG,
                    "Task is null, but we received response for writing characteristic. " +
                                "Result is $status"
                )
            } else {
                if (!task!!.isCallbackCalled) {
                    callback = task!!.callback
                    task!!.isCallbackCalled = true

                    if (task is DescriptorMessage) {
                        Log.e(
                            TAG,
                            "onCharacteristicWrite: Task is not instance of " +
                                        "CharacteristicMessage. Error!"
                        )
                    } else if (status == BluetoothGatt.GATT_SUCCESS) {
                        success = true
                    }

                    Log.d(TAG, "Received response and cancelling timeout task for message with " +
                                "ID: ${task?.id}")
                    task?.timeoutTask?.cancel()
                }
            }
            task = null
        }

        callback?.onCallback(success)
        flush()
    }

    /**
     * Returns the current task's callback at most once and clears task either way. Returns null
     * when no task is in flight or its callback already ran.
     */
    private fun getTaskCallback(): AsyncCallback<Boolean>? {
        synchronized(queue) {
            task?.let {
                val callback: AsyncCallback<Boolean>? = if (!it.isCallbackCalled) {
                    it.isCallbackCalled = true
                    it.callback
                } else {
                    null
                }

                task = null
                return callback
            } ?: kotlin.run {
                Log.d(TAG, "Task is null... returning null for callback as well.")
                return null
            }
        }
    }
}
