package com.misarex.tabli.bluetooth

import com.misarex.tabli.utils.TaskScheduler
import com.misarex.tabli.utils.async.AsyncCallback
import java.util.UUID

/**
 * Bluetooth message.
 */
interface BleMessage {
    /**
     * Message ID.
     */
    val id: Long
    /**
     * Service UUID.
     */
    val service: UUID
    /**
     * Characteristic UUID.
     */
    val characteristic: UUID
    /**
     * Whether the message is write message or read message.
     */
    val isWrite: Boolean
    /**
     * Timeout after which the message operation fails without completing.
     */
    val timeout: Long
    /**
     * Callback of the message.
     */
    val callback: AsyncCallback<Boolean>

    /**
     * Timeout task.
     */
    var timeoutTask: TaskScheduler.ScheduledTask?

    /**
     * Whether [callback] was called.
     */
    var isCallbackCalled: Boolean
}
