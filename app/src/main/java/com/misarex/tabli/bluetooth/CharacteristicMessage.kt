/*
 * Holds one characteristic request: its payload, target service and characteristic, timeout, and
 * completion callback.
 */
package com.misarex.tabli.bluetooth

import com.misarex.tabli.utils.TaskScheduler
import com.misarex.tabli.utils.async.AsyncCallback
import java.util.UUID

/**
 * Characteristic message.
 */
class CharacteristicMessage(
    override val id: Long,
    val message: ByteArray?,
    override val service: UUID,
    override val characteristic: UUID,
    override val timeout: Long,
    override val callback: AsyncCallback<Boolean>
) : BleMessage {
    override var isCallbackCalled: Boolean = false
    override var timeoutTask: TaskScheduler.ScheduledTask? = null
    /**
     * A non-null payload makes this a write; a null payload makes it a read.
     */
    override val isWrite: Boolean = message != null
}
