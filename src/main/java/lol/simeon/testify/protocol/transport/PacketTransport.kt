package lol.simeon.testify.protocol.transport

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import lol.simeon.testify.protocol.codec.PacketReader
import lol.simeon.testify.protocol.codec.PacketWriter

/**
 * Frames packets on a connection: a VarInt length, then the id and body. Once a compression
 * threshold is set, each frame also carries the uncompressed length, 0 when the body is sent as is,
 * and bodies of at least the threshold go zlib-compressed.
 */
class PacketTransport(input: InputStream, private val output: OutputStream) {
    private val input = PacketReader(BufferedInputStream(input))

    /**
     * Negative until the server sets compression.
     */
    @Volatile
    private var compressionThreshold = -1

    fun setCompressionThreshold(threshold: Int) {
        compressionThreshold = threshold
    }

    /**
     * Synchronized, since the caller's thread and the reader thread both write.
     */
    @Synchronized
    fun writeFrame(id: Int, block: PacketWriter.() -> Unit = {}) {
        val packet = PacketWriter().apply {
            writeVarInt(id)
            block()
        }.toByteArray()
        val threshold = compressionThreshold
        val body = when {
            threshold < 0 -> packet
            packet.size < threshold -> prefixed(0, packet)
            else -> prefixed(packet.size, deflate(packet))
        }
        output.write(prefixed(body.size, body))
        output.flush()
    }

    fun readFrame(): PacketFrame {
        val frame = PacketReader(ByteArrayInputStream(input.readBytes(input.readVarInt())))
        val uncompressedLength = if (compressionThreshold < 0) 0 else frame.readVarInt()
        val packet = if (uncompressedLength == 0) {
            frame
        } else {
            val compressed = ByteArrayInputStream(frame.readRemaining())
            PacketReader(ByteArrayInputStream(InflaterInputStream(compressed).readNBytes(uncompressedLength)))
        }
        return PacketFrame(packet.readVarInt(), packet.readRemaining())
    }

    /**
     * The bytes behind a VarInt, as a frame's length or uncompressed-length field puts them.
     */
    private fun prefixed(value: Int, bytes: ByteArray): ByteArray = PacketWriter().apply {
        writeVarInt(value)
        writeBytes(bytes)
    }.toByteArray()

    private fun deflate(packet: ByteArray): ByteArray =
        ByteArrayOutputStream().also { bytes -> DeflaterOutputStream(bytes).use { it.write(packet) } }.toByteArray()
}
