package lol.simeon.testify.core.bot

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The events of one bot in the order they were recorded; any thread may record and read.
 */
class BotTranscript {
    private val recorded = CopyOnWriteArrayList<BotEvent>()

    /**
     * A snapshot of every event recorded so far.
     */
    val events: List<BotEvent>
        get() = recorded.toList()

    fun record(type: BotEventType, message: String, packetId: Int? = null) {
        recorded += BotEvent(type, message, packetId)
    }
}

/**
 * One transcript entry; packetId is the wire id of the packet it came from or went out as, if any.
 */
data class BotEvent(val type: BotEventType, val message: String, val packetId: Int?)
