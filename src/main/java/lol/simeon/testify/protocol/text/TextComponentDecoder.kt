package lol.simeon.testify.protocol.text

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.ByteArrayInputStream
import lol.simeon.testify.protocol.codec.PacketReader
import net.kyori.adventure.nbt.BinaryTag
import net.kyori.adventure.nbt.ByteBinaryTag
import net.kyori.adventure.nbt.CompoundBinaryTag
import net.kyori.adventure.nbt.IntArrayBinaryTag
import net.kyori.adventure.nbt.ListBinaryTag
import net.kyori.adventure.nbt.NumberBinaryTag
import net.kyori.adventure.nbt.StringBinaryTag
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TranslatableComponent
import net.kyori.adventure.text.flattener.ComponentFlattener
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

/**
 * Turns the network NBT text component at the start of a payload into plain text.
 */
object TextComponentDecoder {
    /**
     * Null when the payload does not start with a text component.
     */
    fun toPlainText(data: ByteArray): String? = runCatching {
        val tag = PacketReader(ByteArrayInputStream(data)).readBinaryTag()
        plain(GsonComponentSerializer.gson().deserializeFromTree(toJson(tag)))
    }.getOrNull()

    internal fun plain(component: Component): String = PLAIN.serialize(component)

    /**
     * With no translations at hand, a translatable shows its key and then its arguments, so chat
     * sent as "chat.type.text" keeps the sender and the message.
     */
    private val PLAIN = PlainTextComponentSerializer.builder().flattener(
        ComponentFlattener.basic().toBuilder().complexMapper(TranslatableComponent::class.java) { component, parts ->
            parts.accept(Component.text(component.fallback() ?: component.key()))
            component.arguments().forEach {
                parts.accept(Component.text(" "))
                parts.accept(it.asComponent())
            }
        }.build()
    ).build()

    /**
     * NBT text has the shape of JSON text, with bytes in place of booleans, int arrays for UUIDs,
     * and list entries of mixed types wrapped in a compound under the empty key.
     */
    private fun toJson(tag: BinaryTag): JsonElement = when (tag) {
        is StringBinaryTag -> JsonPrimitive(tag.value())
        is ByteBinaryTag -> JsonPrimitive(tag.value() != 0.toByte())
        is NumberBinaryTag -> JsonPrimitive(tag.numberValue())
        is CompoundBinaryTag -> tag.get("")?.takeIf { tag.size() == 1 }?.let(::toJson)
            ?: JsonObject().apply { tag.forEach { (key, value) -> add(key, toJson(value)) } }
        is IntArrayBinaryTag -> JsonArray().apply { tag.value().forEach(::add) }
        is ListBinaryTag -> JsonArray().apply { tag.forEach { add(toJson(it)) } }
        else -> throw IllegalArgumentException("NBT tag ${tag.type()} is no text.")
    }
}
