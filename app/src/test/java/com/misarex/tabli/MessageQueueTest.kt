/*
 * Tests the application's BluetoothManager through connecting and its write queue, using a
 * protocol on the TAB service with two read characteristics. setUp puts the battery in range and
 * records every reported connection status in statuses. send appends each write's outcome, true or
 * the Throwable, to results, and tests assert on those lists. Tests stop the battery answering or
 * set the shadow GATT's write result to an error code to make writes time out or fail to start.
 * The last tests drive WriteTaskQueue on its own and match devices after a scan.
 */
package com.misarex.tabli

import android.bluetooth.BluetoothStatusCodes
import com.misarex.tabli.bluetooth.BleConnectionStatus
import com.misarex.tabli.bluetooth.BluetoothConnectionListener
import com.misarex.tabli.bluetooth.BluetoothProtocol
import com.misarex.tabli.standin.SmartBattery
import com.misarex.tabli.tab.TABProtocol
import com.misarex.tabli.utils.async.AsyncCallback
import com.misarex.tabli.utils.queue.WriteTaskQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeoutException

/** BluetoothManager's connection and message queue, against a type A battery stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessageQueueTest {

    private val manager = (RuntimeEnvironment.getApplication() as TabApp).bluetoothManager
    private val battery = SmartBattery("SMARTBAT-A1234", "00:11:22:33:44:01", mapOf(0x02 to 80))
    private val protocol = BluetoothProtocol(
        TABProtocol.SERVICE_UUID, setOf(), setOf(TABProtocol.READ_VALUES_CHAR_ID_1, TABProtocol.READ_VALUES_CHAR_ID_2), 2
    )
    private val statuses = mutableListOf<BleConnectionStatus>()
    private val results = mutableListOf<Any>()

    @Before
    fun setUp() {
        readyPhone()
        battery.comeInRange()
        manager.setConnectionListener(object : BluetoothConnectionListener {
            override fun onConnectionChange(status: BleConnectionStatus) { statuses += status }
        })
    }

    private fun connect() {
        manager.tryConnect("00:11:22:33:44:01", battery.name, protocol)
        // Returns only after CONNECTED has been reported. Tests then take the GATT this connection
        // opened from the device's shadow.
        waitFor { BleConnectionStatus.CONNECTED in statuses }
    }

    // The state-of-charge read of a type A battery with key 5.
    private val command = "+RAA0202".map { (it.code xor 5).toByte() }.toByteArray()

    /**
     * Each call queues one write of the command. Its callback appends to results in the order
     * outcomes arrive.
     */
    private fun send() = manager.sendMessage(TABProtocol.SERVICE_UUID, TABProtocol.READ_VALUES_CHAR_ID_2, command, 250,
        object : AsyncCallback<Boolean> {
            override fun onCallback(response: Boolean) { results += response }
            override fun onError(t: Throwable) { results += t }
        })

    @Test
    fun messagesQueuedBehindATimeoutOrAFailedStartAllGetTheirAnswers() {
        connect()
        // The device's last GATT is the one this connection writes through.
        val gatt = shadowOf(shadowOf(battery.device).bluetoothGatts.last())
        // The first write starts but gets no reply, so it ends in TimeoutException. The two queued
        // behind it meet the failing write start and end in IllegalStateException. A stuck or
        // failed head does not block the rest.
        battery.answering = false
        send()
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        send()
        send()
        waitFor { results.size == 3 }
        assertTrue(results[0] is TimeoutException)
        assertTrue(results[1] is IllegalStateException && results[2] is IllegalStateException)

        // With replies and write starts restored, a fresh message succeeds, so the queue still
        // runs after the failures.
        battery.answering = true
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        send()
        waitFor { results.size == 4 }
        assertEquals(true, results[3])
    }

    @Test
    fun unansweredNotificationEnablingIsNeverReportedConnected() {
        // Without a reply to enabling notifications, the connection ends DISCONNECTED and
        // CONNECTED is never reported.
        battery.answering = false
        manager.tryConnect("00:11:22:33:44:01", battery.name, protocol)
        waitFor { BleConnectionStatus.DISCONNECTED in statuses }
        assertFalse(BleConnectionStatus.CONNECTED in statuses)
    }

    @Test
    fun aMessageSentOnConnectedWithoutDescriptorsWaitsForItsOwnAnswer() {
        // Replaces setUp's listener, so statuses stays unused in this test.
        manager.setConnectionListener(object : BluetoothConnectionListener {
            override fun onConnectionChange(status: BleConnectionStatus) {
                // During service discovery, before CONNECTED, the characteristics lose their
                // descriptors and the battery stops answering.
                if (status == BleConnectionStatus.DISCOVERING_SERVICES) {
                    // Characteristics without a configuration descriptor, on a battery gone quiet.
                    val gatt = shadowOf(battery.device).bluetoothGatts.last()
                    gatt.services.flatMap { it.characteristics }.forEach { it.descriptors.clear() }
                    battery.answering = false
                }
                // A message sent from inside the CONNECTED callback must wait for its own reply
                // and time out. It must not be counted as answered.
                if (status == BleConnectionStatus.CONNECTED) send()
            }
        })
        manager.tryConnect("00:11:22:33:44:01", battery.name, protocol)
        waitFor { results.isNotEmpty() }
        assertTrue(results[0] is TimeoutException)
    }

    @Test
    fun shutdownEndsAWriteQueueThatWaitsOnATaskWithNoTimeout() {
        // The queue runs on its own thread. A task with a null timeout leaves canContinue false
        // while it waits.
        val queue = WriteTaskQueue()
        val worker = Thread(queue).apply { start() }
        queue.enqueue({ }, null)
        waitFor { !queue.canContinue() }
        queue.shutdown()
        // Shutdown plus an interrupt must end the worker within one second.
        worker.interrupt()
        worker.join(1000)
        assertFalse(worker.isAlive)
    }

    @Test
    fun fiveFailuresInARowDropTheConnection() {
        connect()
        val gatt = shadowOf(shadowOf(battery.device).bluetoothGatts.last())
        // Four failed starts, then one success, then four more failures. The success breaks the
        // run, so after nine writes the link is still CONNECTED. These checks use no waitFor, so
        // each outcome is already recorded when send returns.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        repeat(4) { send() }
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        send()
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        repeat(4) { send() }
        assertEquals(BleConnectionStatus.CONNECTED, statuses.last())
        assertTrue(results.all { it is IllegalStateException || it == true })

        // The tenth write is the fifth failure in a row. It drops the link and brings results to
        // ten.
        send()
        assertEquals(BleConnectionStatus.DISCONNECTED, statuses.last())
        assertEquals(10, results.size)
    }

    @Test
    fun detectedDevicesMatchByAddressInAnyFormOrByName() {
        // Fills the detected devices with a scan and stops it at once; later connects match
        // against that list.
        manager.refreshDetectedDevices(5000, null)
        manager.stopScanner(null)

        // Neither the address nor the name matches the battery, so no GATT opens.
        manager.tryConnect("aa:bb:cc:dd:ee:ff", "SMARTBAT-B0042", protocol)
        idleMain()
        assertEquals(0, shadowOf(battery.device).bluetoothGatts.size)

        // The address without colons still matches, and a name is not needed.
        manager.tryConnect("001122334401", null, protocol)
        idleMain()
        assertEquals(1, shadowOf(battery.device).bluetoothGatts.size)
        manager.disconnect()

        // A wrong address with the right name also matches. The disconnect before it means a
        // second GATT is opened, giving two.
        manager.tryConnect("aa:bb:cc:dd:ee:ff", battery.name, protocol)
        idleMain()
        assertEquals(2, shadowOf(battery.device).bluetoothGatts.size)
    }
}
