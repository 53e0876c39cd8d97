/*
 * Takes an offline-mode connection from the handshake through login and configuration until the
 * server sends the finish packet. It sends a handshake with next state 2 and a login start holding
 * the profile name and UUID. It then reads up to 128 frames, and loginSucceeded decides how each
 * frame id is handled. Before success it handles compression, plugin requests and online-mode
 * rejection. After success it acknowledges login, sends client information, and answers
 * keep-alives, pings and known-pack requests until 0x03, which it acknowledges before returning. A
 * disconnect in either phase becomes a ServerDisconnectException.
 */
package lol.simeon.testify.client.bot

import java.net.SocketTimeoutException

import lol.simeon.testify.core.model.BotProfile
import lol.simeon.testify.core.model.MinecraftVersion
import lol.simeon.testify.core.model.ServerAddress
import lol.simeon.testify.protocol.exception.ServerDisconnectException
import lol.simeon.testify.protocol.exception.UnsupportedOnlineModeException
import lol.simeon.testify.protocol.registry.ConfigurationPackets
import lol.simeon.testify.protocol.status.writeHandshake
import lol.simeon.testify.protocol.text.DisconnectParser
import lol.simeon.testify.protocol.transport.PacketFrame
import lol.simeon.testify.protocol.transport.PacketTransport

class OfflineLoginFlow(
    private val address: ServerAddress,
    private val version: MinecraftVersion,
    private val profile: BotProfile,
    private val locale: String,
) {
    fun enterPlay(transport: PacketTransport) {
        transport.writeHandshake(address, version, 2)
        transport.writeFrame(0x00) {
            writeString(profile.name)
            writeUuid(profile.uuid)
        }

        // This flag changes what ids mean. For example, 0x03 sets compression before success but
        // ends configuration after it.
        var loginSucceeded = false
        // If 128 frames pass without the finish packet, the loop ends and enterPlay returns
        // without error.
        repeat(MAX_LOGIN_PACKETS) {
            val frame = readLoginFrameOrTimeout(transport, loginSucceeded)
            when {
                isDisconnect(frame, loginSucceeded) -> handleLoginOrConfigurationDisconnect(frame)

                loginSucceeded && frame.id == 0x03 -> {
                    transport.writeFrame(0x03)
                    return
                }

                loginSucceeded -> handleConfigurationFrame(frame, transport)

                !loginSucceeded && frame.id == 0x01 -> throw UnsupportedOnlineModeException()

                // The threshold is read as a VarInt and passed to the transport.
                !loginSucceeded && frame.id == 0x03 -> transport.setCompressionThreshold(
                    frame.reader().readVarInt()
                )

                !loginSucceeded && frame.id == 0x04 -> respondToLoginPluginRequest(frame, transport)

                !loginSucceeded && frame.id == 0x02 -> {
                    loginSucceeded = true
                    transport.writeFrame(0x03)
                    sendClientInformation(transport)
                }
            }
        }
    }

    private fun handleConfigurationFrame(frame: PacketFrame, transport: PacketTransport) {
        when (frame.id) {
            0x04 -> {
                val keepAliveId = frame.reader().readLong()
                transport.writeFrame(0x04) { writeLong(keepAliveId) }
            }

            0x05 -> {
                // Answers with a pong carrying the same int.
                val pingId = frame.reader().readInt()
                transport.writeFrame(0x05) { writeInt(pingId) }
            }

            // Echoes the server's payload bytes back unchanged as packet 0x07.
            ConfigurationPackets.selectKnownPacksClientbound(version) ->
                transport.writeFrame(0x07) { writeBytes(frame.data) }
        }
    }

    // Disconnect packet id differs between the login and configuration phases.
    private fun isDisconnect(frame: PacketFrame, loginSucceeded: Boolean): Boolean =
        if (loginSucceeded) frame.id == 0x02 else frame.id == 0x00

    private fun handleLoginOrConfigurationDisconnect(frame: PacketFrame) {
        val reason = DisconnectParser.parse(frame.data)
        throw ServerDisconnectException(reason)
    }

    private fun readLoginFrameOrTimeout(
        transport: PacketTransport,
        loginSucceeded: Boolean,
    ): PacketFrame {
        return try {
            transport.readFrame()
        } catch (timeout: SocketTimeoutException) {
            // Before login success a timeout reaches the caller as it is. Afterwards it says that
            // configuration has not finished.
            if (!loginSucceeded) throw timeout
            throw SocketTimeoutException("Read timed out before configuration finished.")
        }
    }

    private fun respondToLoginPluginRequest(frame: PacketFrame, transport: PacketTransport) {
        val reader = frame.reader()
        val messageId = reader.readVarInt()
        // Repeats the request's message id with false, so every plugin request is declined.
        transport.writeFrame(0x02) {
            writeVarInt(messageId)
            writeBoolean(false)
        }
    }

    private fun sendClientInformation(transport: PacketTransport) =
        transport.writeFrame(0x00) {
            writeString(locale)
            writeByte(DEFAULT_VIEW_DISTANCE)
            writeVarInt(CHAT_MODE_ENABLED)
            writeBoolean(true)
            writeByte(ALL_SKIN_PARTS)
            writeVarInt(MAIN_HAND_RIGHT)
            writeBoolean(false)
            writeBoolean(true)
            writeVarInt(PARTICLES_ALL)
        }

    private companion object {
        private const val MAX_LOGIN_PACKETS = 128
        private const val DEFAULT_VIEW_DISTANCE = 10
        private const val CHAT_MODE_ENABLED = 0
        private const val ALL_SKIN_PARTS = 0x7F
        private const val MAIN_HAND_RIGHT = 1
        private const val PARTICLES_ALL = 0
    }
}
