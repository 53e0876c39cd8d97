package lol.simeon.testify.protocol.transport

import java.io.ByteArrayInputStream
import lol.simeon.testify.protocol.codec.PacketReader

/**
 * One received packet: its id and the body after the id.
 */
class PacketFrame(val id: Int, val data: ByteArray) {
    /**
     * A fresh reader at the start of the body on each call.
     */
    fun reader(): PacketReader = PacketReader(ByteArrayInputStream(data))
}
