package lol.simeon.testify.protocol.text

import java.io.ByteArrayInputStream
import lol.simeon.testify.core.model.DisconnectReason
import lol.simeon.testify.protocol.codec.PacketReader
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer

/**
 * Reads a disconnect reason: JSON text in a string during login, an NBT text component in
 * configuration and play.
 */
object DisconnectParser {
    fun parse(data: ByteArray): DisconnectReason =
        DisconnectReason(jsonText(data) ?: TextComponentDecoder.toPlainText(data).orEmpty())

    /**
     * Null unless the payload is exactly one string holding JSON text.
     */
    private fun jsonText(data: ByteArray): String? = runCatching {
        val reader = PacketReader(ByteArrayInputStream(data))
        val json = reader.readString()
        check(reader.readRemaining().isEmpty())
        TextComponentDecoder.plain(GsonComponentSerializer.gson().deserialize(json))
    }.getOrNull()
}
