/*
 * Feeds reply frames from a type A battery straight into TABProtocolTypeA.handleResponse and
 * checks the TABBatteryValue its listener receives. The listener keeps the latest value and counts
 * deliveries, so a rejected reply leaves both unchanged. Each assertion reads a field of the value
 * from the reply just before it.
 */
package com.misarex.tabli

import com.misarex.tabli.bluetooth.BluetoothManager
import com.misarex.tabli.tab.TABBatteryValue
import com.misarex.tabli.tab.TABController
import com.misarex.tabli.tab.TABProtocolTypeA
import com.misarex.tabli.tab.TABValueListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Replies as a type A battery named SMARTBAT-A1234 (key 5) sends them, decoded by the protocol. */
@RunWith(RobolectricTestRunner::class)
class ProtocolDecodingTest {

    private val protocol = TABProtocolTypeA(TABController(BluetoothManager()), "SMARTBAT-A1234")
    private var value = TABBatteryValue()
    private var replies = 0

    init {
        protocol.addValueUpdateListener(object : TABValueListener {
            override fun onValueChange(value: TABBatteryValue) {
                this@ProtocolDecodingTest.value = value
                replies++
            }
        })
    }

    /**
     * Masks each character with the same key the battery uses, so handleResponse gets the bytes as
     * they arrive.
     */
    private fun reply(text: String) = protocol.handleResponse(ByteArray(text.length) { (text[it].code xor 5).toByte() })

    @Test
    fun currentIsSignedAndTemperatureHasTwoRanges() {
        // Current is two bytes, low byte first, read signed and scaled by 1/100. 0xFF6A is -150,
        // giving -1.5, while 0x8000 and 0x7FFF give -327.68 and 327.67, the ends of the signed
        // 16-bit range.
        reply("+RAA0A6AFF0A")
        assertEquals(-1.5, value.current!!, 1e-9)
        reply("+RAA0A00800A")
        assertEquals(-327.68, value.current!!, 1e-9)
        reply("+RAA0AFF7F0A")
        assertEquals(327.67, value.current!!, 1e-9)

        // 0x0BDC is 3036 and 0x0AA1 is 2721; as tenths less 273.1 they give 30.5 and -1.0. 0x007B
        // falls in the other range and gives 25.0.
        reply("+RAA0CDC0B")
        assertEquals(30.5, value.temperature!!, 1e-9)
        reply("+RAA0C7B00")
        assertEquals(25.0, value.temperature!!, 1e-9)
        reply("+RAA0CA10A")
        assertEquals(-1.0, value.temperature!!, 1e-9)
    }

    @Test
    fun voltageAtOrBelowOneVoltIsIgnoredAndDesignCapacityIgnoresAZeroMultiplier() {
        // 0x03E8 is 1000 and is dropped, leaving voltage null, while 0x03E9 is 1001 and gives
        // 1.001.
        reply("+RAA08E803")
        assertNull(value.voltage)
        reply("+RAA08E903")
        assertEquals(1.001, value.voltage!!, 1e-9)

        // Design capacity 0x03E8 is 1000. A following byte of 0 is ignored, 2 gives 2000, and a
        // reply without that byte gives 1000.
        reply("+RAA3CE80300")
        assertEquals(1000, value.designCapacity)
        reply("+RAA3CE80302")
        assertEquals(2000, value.designCapacity)
        reply("+RAA3CE803")
        assertEquals(1000, value.designCapacity)
    }

    @Test
    fun aSecondConnectedEventKeepsTheRunningPoller() {
        // Starting twice and then destroying must leave no poller, so the second start does not
        // add another one.
        protocol.startPollingSequence()
        protocol.startPollingSequence()
        protocol.destroy()
        assertNoPollingLeft()
    }

    @Test
    fun tooShortRepliesChangeNothing() {
        // Both replies lack data and are dropped without notifying. One byte more gives a reply
        // that is decoded, with remaining capacity 50.
        reply("+RAA02")
        reply("+RAA048813")
        assertEquals(0, replies)
        reply("+RAA0488130A")
        assertEquals(1, replies)
        assertEquals(50, value.remainingCapacity)
    }
}
