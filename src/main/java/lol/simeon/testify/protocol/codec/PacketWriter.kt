package lol.simeon.testify.protocol.codec

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.UUID
import lol.simeon.testify.core.model.BlockPosition

/**
 * VarInt layout, shared with PacketReader: seven value bits a byte and a continuation bit.
 */
internal const val VARINT_SEGMENT = 0x7F
internal const val VARINT_CONTINUE = 0x80
internal const val VARINT_SHIFT = 7

/**
 * Builds one packet body in the protocol's big-endian wire types.
 */
class PacketWriter {
    private val bytes = ByteArrayOutputStream()
    private val output = DataOutputStream(bytes)

    /**
     * Seven bits a byte, lowest first, with the high bit set on every byte but the last.
     */
    fun writeVarInt(value: Int) {
        var rest = value
        while (rest and VARINT_SEGMENT.inv() != 0) {
            output.writeByte((rest and VARINT_SEGMENT) or VARINT_CONTINUE)
            rest = rest ushr VARINT_SHIFT
        }
        output.writeByte(rest)
    }

    /**
     * The UTF-8 byte count as a VarInt, then the bytes.
     */
    fun writeString(value: String) {
        val encoded = value.toByteArray(Charsets.UTF_8)
        writeVarInt(encoded.size)
        output.write(encoded)
    }

    fun writeInt(value: Int) = output.writeInt(value)

    fun writeLong(value: Long) = output.writeLong(value)

    fun writeShort(value: Int) = output.writeShort(value)

    fun writeByte(value: Int) = output.writeByte(value)

    fun writeBytes(value: ByteArray) = output.write(value)

    fun writeBoolean(value: Boolean) = output.writeBoolean(value)

    fun writeFloat(value: Float) = output.writeFloat(value)

    fun writeDouble(value: Double) = output.writeDouble(value)

    fun writeUuid(value: UUID) {
        writeLong(value.mostSignificantBits)
        writeLong(value.leastSignificantBits)
    }

    /**
     * Packs x and z into 26 bits each and y into the low 12 bits of one long.
     */
    fun writePosition(position: BlockPosition) = writeLong(
        ((position.x.toLong() and POSITION_XZ_MASK) shl POSITION_X_SHIFT) or
            ((position.z.toLong() and POSITION_XZ_MASK) shl POSITION_Z_SHIFT) or
            (position.y.toLong() and POSITION_Y_MASK)
    )

    internal fun toByteArray(): ByteArray = bytes.toByteArray()

    private companion object {
        const val POSITION_XZ_MASK = 0x3FFFFFFL
        const val POSITION_Y_MASK = 0xFFFL
        const val POSITION_X_SHIFT = 38
        const val POSITION_Z_SHIFT = 12
    }
}
