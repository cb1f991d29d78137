/*
 * Holds one descriptor request for a characteristic, with its callback and the bookkeeping for its
 * timeout task.
 */
package com.misarex.tabli.bluetooth

import com.misarex.tabli.utils.TaskScheduler
import com.misarex.tabli.utils.async.AsyncCallback
import java.util.UUID

/**
 * Descriptor message.
 */
class DescriptorMessage(
    override val id: Long,
    override val service: UUID,
    override val characteristic: UUID,
    override val callback: AsyncCallback<Boolean>
) : BleMessage {
    override var isCallbackCalled: Boolean = false
    override var timeoutTask: TaskScheduler.ScheduledTask? = null
    /**
     * Always a write, and its timeout is fixed at 3000 rather than passed in.
     */
    override val isWrite: Boolean = true
    override val timeout: Long = 3000
}
