package lol.simeon.testify.protocol.codec

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import net.kyori.adventure.nbt.BinaryTag
import net.kyori.adventure.nbt.BinaryTagType
import net.kyori.adventure.nbt.BinaryTagTypes

/**
 * Reads the protocol's wire types in order from a packet body or a stream.
 */
class PacketReader(input: InputStream) {
    private val input = DataInputStream(input)

    fun readVarInt(): Int {
        var value = 0
        var shift = 0
        while (true) {
            val next = input.readUnsignedByte()
            value = value or ((next and VARINT_SEGMENT) shl shift)
            if (next and VARINT_CONTINUE == 0) return value
            shift += VARINT_SHIFT
            if (shift >= VARINT_MAX_SHIFT) throw IOException("VarInt is longer than 5 bytes.")
        }
    }

    fun readInt(): Int = input.readInt()

    fun readLong(): Long = input.readLong()

    fun readByte(): Byte = input.readByte()

    fun readFloat(): Float = input.readFloat()

    fun readDouble(): Double = input.readDouble()

    fun readBoolean(): Boolean = input.readBoolean()

    fun readString(): String = String(readBytes(readVarInt()), Charsets.UTF_8)

    /**
     * Network NBT: a type id and the payload, with no root name.
     */
    fun readBinaryTag(): BinaryTag = BinaryTagType.binaryTagType(input.readByte()).read(input)

    internal fun readBytes(count: Int): ByteArray = ByteArray(count).also(input::readFully)

    internal fun readRemaining(): ByteArray = input.readAllBytes()

    private companion object {
        init {
            // Loading BinaryTagTypes registers the tag ids that BinaryTagType.binaryTagType looks up.
            BinaryTagTypes.END
        }

        const val VARINT_MAX_SHIFT = 35
    }
}
