/*
 * Stateless helpers for bot code: hand wire ids, movement-input bitmasks, relative or absolute
 * teleport values, chat-frame checks, argument checks, and fixed-shape packet fields written
 * through PacketWriter extensions. Callers combine them while building or reading play packets.
 */
package lol.simeon.testify.client.bot

import lol.simeon.testify.core.model.Hand
import lol.simeon.testify.protocol.codec.PacketWriter
import lol.simeon.testify.protocol.registry.PlayPackets
import lol.simeon.testify.protocol.transport.PacketFrame

internal const val DEFAULT_LOCALE = "en_us"

private const val INPUT_NONE = 0
private const val INPUT_FORWARD = 1 shl 0
private const val INPUT_BACKWARD = 1 shl 1
private const val INPUT_LEFT = 1 shl 2
private const val INPUT_RIGHT = 1 shl 3
private const val INPUT_JUMP = 1 shl 4
private const val INPUT_SHIFT = 1 shl 5

private const val ON_GROUND_FLAG = 0x01

private const val LAST_SEEN_BITSET_BYTES = 3
private const val LAST_SEEN_CHECKSUM_IGNORE = 0

internal val Hand.protocolId: Int
    get() = when (this) {
        Hand.MAIN -> 0
        Hand.OFF -> 1
    }

/**
 * The comparison groups as (flags and flag) == flag, so every bit of flag must be set. If so,
 * incoming is an offset: current 10.0 and incoming 2.5 give 12.5. If not, incoming replaces
 * current and gives 2.5.
 */
internal fun resolveTeleportCoordinate(current: Double, incoming: Double, flags: Int, flag: Int): Double =
    if (flags and flag == flag) current + incoming else incoming

internal fun resolveTeleportRotation(current: Float, incoming: Float, flags: Int, flag: Int): Float =
    if (flags and flag == flag) current + incoming else incoming

/**
 * Builds the set of the three chat packet ids on each call, then tests the frame id against it.
 */
internal fun isChatFrame(frame: PacketFrame, playPackets: PlayPackets): Boolean = frame.id in setOf(
    playPackets.systemChatClientbound,
    playPackets.disguisedChatClientbound,
    playPackets.playerChatClientbound,
)

internal fun requirePositiveTicks(ticks: Int) {
    require(ticks > 0) { "Movement ticks must be positive." }
}

internal fun requireContainerSlot(slot: Int, label: String) {
    require(slot >= 0) { "$label must be zero or greater." }
}

/**
 * The sign of each tick count picks a direction, and zero sets no bit on that axis. For example,
 * forwardTicks -3 and strafeTicks 2 give BACKWARD or RIGHT, which is 2 or 8 = 10. Jump and shift
 * are never set here.
 */
internal fun movementInputFlags(forwardTicks: Int, strafeTicks: Int): Int {
    var flags = INPUT_NONE
    if (forwardTicks > 0) flags = flags or INPUT_FORWARD
    if (forwardTicks < 0) flags = flags or INPUT_BACKWARD
    if (strafeTicks < 0) flags = flags or INPUT_LEFT
    if (strafeTicks > 0) flags = flags or INPUT_RIGHT
    return flags
}

internal fun PacketWriter.writeMovementFlags(onGround: Boolean) {
    writeByte(if (onGround) ON_GROUND_FLAG else 0x00)
}

/**
 * Writes zero acknowledged messages, then a zero-filled 3-byte bitset, then the fixed checksum
 * byte.
 */
internal fun PacketWriter.writeEmptyLastSeenUpdate() {
    writeVarInt(0)
    writeBytes(ByteArray(LAST_SEEN_BITSET_BYTES))
    writeByte(LAST_SEEN_CHECKSUM_IGNORE)
}

/**
 * A lone false boolean encodes the stack as absent.
 */
internal fun PacketWriter.writeEmptyHashedStack() {
    writeBoolean(false)
}
