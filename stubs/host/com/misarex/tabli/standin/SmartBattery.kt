/*
 * Stand-in for a smart TAB Li-ion battery, the Bluetooth LE device the app talks to, which can't be
 * had here. It plays the device on Robolectric's Bluetooth shadows (the phone's side): it
 * advertises its name, accepts the app's GATT connection with its service and characteristics, and
 * answers every register read that the app writes with a notification, as the battery does.
 */
package com.misarex.tabli.standin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.misarex.tabli.tab.TABProtocol
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * A battery named like SMARTBAT-A1234 (type A) or SMARTBAT-B0042 (type B). [registers] holds each
 * register's 16-bit value; [multipliers] the third reply byte of the registers that have one.
 */
class SmartBattery(
    val name: String,
    address: String,
    private val registers: Map<Int, Int> = emptyMap(),
    private val multipliers: Map<Int, Int> = emptyMap()
) {
    val device: BluetoothDevice = adapter().getRemoteDevice(address)

    /** When false the battery has gone quiet: writes get neither an acknowledgement nor a reply. */
    @Volatile
    var answering = true

    private val main = Handler(Looper.getMainLooper())
    private var app: BluetoothGattCallback? = null
    private var gatt: BluetoothGatt? = null

    /** The battery's key: the weights of its number's hex digits, plus 5 for type A or 8 for B. */
    private val key: Int by lazy {
        val digits = String.format("%04x", name.substring(10).toInt())
        digits.sumOf { TABProtocol.ENCRYPT_BYTE[it.digitToInt(16)] } + if (name[9].uppercaseChar() == 'A') 5 else 8
    }

    init {
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** Starts advertising, so the phone's scans see the battery. */
    fun comeInRange() = advertise(device, name)

    /** The link breaks as when the battery goes out of range: the stack reports a timeout. */
    fun dropLink() {
        val gatt = gatt ?: return
        app?.onConnectionStateChange(gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (uuid in listOf(VALUES_1, VALUES_2)) {
            val characteristic = BluetoothGattCharacteristic(
                uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
            characteristic.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(characteristic)
            shadow.allowCharacteristicNotification(characteristic)
        }
        shadow.addDiscoverableService(service)
        app = shadow.gattCallback
        this.gatt = gatt
        shadow.setGattCallback(Link(app!!))
        // The link comes up a moment after the phone asks for it.
        main.post { if (!shadow.isClosed) shadow.notifyConnection(device.address) }
    }

    /** Decodes a command such as +RAA0A03 (register 0A, three bytes) and encodes the reply. */
    private fun answer(command: ByteArray): ByteArray {
        val text = String(ByteArray(command.size) { (command[it].toInt() xor key).toByte() }, Charsets.US_ASCII)
        val register = text.substring(4, 6)
        val value = registers[register.toInt(16)] ?: 0
        val bytes = listOf(value and 0xFF, (value shr 8) and 0xFF, multipliers[register.toInt(16)] ?: 1)
        val reply = text.substring(0, 6) + bytes.take(text.substring(6, 8).toInt(16)).joinToString("") { String.format("%02X", it) }
        return ByteArray(reply.length) { (reply[it].code xor key).toByte() }
    }

    /** Passes the stack's events to the app, with the battery's replies to its writes. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                app.onConnectionStateChange(gatt, status, newState)
            } else {
                // The phone's own disconnect is reported later, and not at all once it closed the client.
                main.post { if (!shadowOf(gatt).isClosed) app.onConnectionStateChange(gatt, status, newState) }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (answering) app.onDescriptorWrite(gatt, descriptor, status)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (!answering) return
            app.onCharacteristicWrite(gatt, characteristic, status)
            val reply = answer(characteristic.value)
            characteristic.value = reply
            app.onCharacteristicChanged(gatt, characteristic, reply)
        }
    }

    companion object {
        private const val GATT_CONN_TIMEOUT = 8
        private val SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")
        private val VALUES_1 = UUID.fromString("0000FFF4-0000-1000-8000-00805F9B34FB")
        private val VALUES_2 = UUID.fromString("0000FFF6-0000-1000-8000-00805F9B34FB")
        private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private fun adapter() =
            (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

        /** Puts another Bluetooth LE device, one that is no battery, in range of the phone's scans. */
        fun otherDeviceInRange(name: String, address: String) = advertise(adapter().getRemoteDevice(address), name)

        private fun advertise(device: BluetoothDevice, name: String) {
            shadowOf(device).setName(name)
            val nameBytes = name.toByteArray(Charsets.US_ASCII)
            val record = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes
            val result = ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos())
            shadowOf(adapter().bluetoothLeScanner).addScanResult(result)
        }
    }
}
