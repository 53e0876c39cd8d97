/*
 * Pings a server for its status on a socket of its own. It sends the handshake with next state 1
 * and an empty status request, reads one frame and turns its JSON into a StatusResponse. The
 * transport never gets a compression threshold, so frames go uncompressed. The use block closes
 * the socket whether the ping succeeds or throws.
 */
package lol.simeon.testify.protocol.status

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import lol.simeon.testify.core.model.MinecraftVersion
import lol.simeon.testify.core.model.PlayerInfo
import lol.simeon.testify.core.model.ServerAddress
import lol.simeon.testify.core.model.StatusResponse
import lol.simeon.testify.protocol.text.TextComponentDecoder
import lol.simeon.testify.protocol.transport.PacketTransport
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer

/**
 * Asks a server for its status over a connection of its own.
 */
class StatusClient {
    /**
     * Sends a handshake with next state 1 and a status request, and parses the JSON response.
     */
    fun ping(address: ServerAddress, version: MinecraftVersion): StatusResponse =
        Socket().use { socket ->
            socket.soTimeout = TIMEOUT_MILLIS
            // The five-second limit covers this connect and, through the soTimeout set just before
            // it, every later read.
            socket.connect(InetSocketAddress(address.host, address.port), TIMEOUT_MILLIS)
            val transport = PacketTransport(socket.getInputStream(), socket.getOutputStream())
            transport.writeHandshake(address, version, 1)
            transport.writeFrame(0x00)
            val frame = transport.readFrame()
            // A frame with any other id fails the ping with an IllegalStateException.
            check(frame.id == 0x00) { "Expected a status response, got packet ${frame.id}." }
            parseStatus(JsonParser.parseString(frame.reader().readString()).asJsonObject)
        }

    private fun parseStatus(json: JsonObject): StatusResponse {
        val version = json.getAsJsonObject("version")
        // Null when the JSON has no players object, which leaves players null; a missing sample
        // becomes an empty list.
        val players = json.getAsJsonObject("players")
        return StatusResponse(
            version = StatusResponse.Version(version["name"].asString, version["protocol"].asInt),
            players = players?.let {
                StatusResponse.Players(
                    online = it["online"].asInt,
                    max = it["max"].asInt,
                    sample = (it.getAsJsonArray("sample") ?: JsonArray()).map { entry ->
                        val player = entry.asJsonObject
                        PlayerInfo(player["name"].asString, UUID.fromString(player["id"].asString))
                    },
                )
            },
            description = json["description"]?.let {
                // The description may be a plain string or a component object; a missing one gives
                // an empty string.
                TextComponentDecoder.plain(GsonComponentSerializer.gson().deserializeFromTree(it))
            }.orEmpty(),
        )
    }

    private companion object {
        const val TIMEOUT_MILLIS = 5_000
    }
}
