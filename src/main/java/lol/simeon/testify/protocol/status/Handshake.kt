package lol.simeon.testify.protocol.status

import lol.simeon.testify.core.model.MinecraftVersion
import lol.simeon.testify.core.model.ServerAddress
import lol.simeon.testify.protocol.transport.PacketTransport

/**
 * Sends the handshake that opens every connection; nextState is 1 for status and 2 for login.
 */
fun PacketTransport.writeHandshake(address: ServerAddress, version: MinecraftVersion, nextState: Int) =
    writeFrame(0x00) {
        writeVarInt(version.protocol)
        writeString(address.host)
        writeShort(address.port)
        writeVarInt(nextState)
    }
