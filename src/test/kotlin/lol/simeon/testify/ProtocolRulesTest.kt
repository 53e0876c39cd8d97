/*
 * Checks the library's packet rules against exact bytes: frame lengths and compression through
 * PacketTransport, version-specific packet ids and layouts through a MinecraftBot talking to a
 * scripted loopback peer, and argument checks on an unconnected bot. ScriptedServer's connect runs
 * login and configuration in lockstep: an accept thread pushes every frame the bot sends into a
 * queue, and the test thread takes them one at a time with next, so each send follows the bot's
 * previous packet. The argument test uses the shared bot helper without connecting.
 */
package lol.simeon.testify

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import lol.simeon.testify.client.bot.MinecraftBot
import lol.simeon.testify.core.bot.BotEventType
import lol.simeon.testify.core.model.BotProfile
import lol.simeon.testify.core.model.Hand
import lol.simeon.testify.core.model.MinecraftVersion
import lol.simeon.testify.core.model.ServerAddress
import lol.simeon.testify.protocol.codec.PacketWriter
import lol.simeon.testify.protocol.transport.PacketFrame
import lol.simeon.testify.protocol.transport.PacketTransport

class ProtocolRulesTest {
    @Test
    fun `frames carry VarInt lengths and compress from the threshold on`() {
        val wire = ByteArrayOutputStream()
        val sender = PacketTransport(ByteArrayInputStream(ByteArray(0)), wire)
        // The length byte 0x08 counts the id (1 byte), 300 as a VarInt (0xac 0x02) and -1, which
        // as a VarInt always takes five bytes.
        sender.writeFrame(0x01) { writeVarInt(300); writeVarInt(-1) }
        assertContentEquals(bytes(0x08, 0x01, 0xac, 0x02, 0xff, 0xff, 0xff, 0xff, 0x0f), wire.toByteArray())

        wire.reset()
        sender.setCompressionThreshold(64)
        sender.writeFrame(0x02) { writeBytes(ByteArray(3)) }
        sender.writeFrame(0x03) { writeBytes(ByteArray(500)) }
        val sent = wire.toByteArray()
        // Below the threshold a frame keeps its body uncompressed and writes a data length of 0: 5
        // = the 0x00 marker + id + three bytes.
        assertContentEquals(bytes(0x05, 0x00, 0x02, 0, 0, 0), sent.copyOfRange(0, 6))
        // The id plus 500 zero bytes makes 501 bytes, over the threshold of 64, so the body is
        // compressed and comes out well under 506 bytes.
        assertTrue(sent.size < 6 + 500, "the 501-byte packet goes compressed")

        val receiver = PacketTransport(ByteArrayInputStream(sent), ByteArrayOutputStream())
        // Both ends need the same threshold, or the receiver would misread the data-length prefix.
        receiver.setCompressionThreshold(64)
        assertEquals(3, receiver.readFrame().data.size)
        receiver.readFrame().let { assertEquals(0x03, it.id); assertContentEquals(ByteArray(500), it.data) }
    }

    @Test
    fun `1_21_11 interacts and attacks through the interact packet`() {
        ScriptedServer(MinecraftVersion.V1_21_11).use { server ->
            val bot = server.connect()
            bot.interactEntity(5, Hand.OFF, sneaking = true)
            // Entity 5, then 0 for interact, 1 for the off hand and 1 for sneaking.
            server.expect(0x19, 5, 0, 1, 1)
            bot.attack(5)
            // An attack carries 1 and no hand byte. The 0x3c packet with 0 that follows is
            // expected right after it.
            server.expect(0x19, 5, 1, 0)
            server.expect(0x3c, 0)
        }
    }

    @Test
    fun `26_3 swings without a hand, echoes teleports and tells chat from other bytes`() {
        ScriptedServer(MinecraftVersion.V26_3).use { server ->
            val bot = server.connect()
            // This version refuses the off hand outright, and nothing is sent for it.
            assertFailsWith<IllegalArgumentException> { bot.swing(Hand.OFF) }
            bot.swing(Hand.MAIN)
            server.expect(0x2e)
            server.expect(0x0d)
            server.send(0x49) {
                writeVarInt(9)
                repeat(6) { writeDouble(1.0) }
                writeFloat(2.0f)
                writeFloat(3.0f)
                writeBytes(bytes(0, 0, 0, 0x18))
            }
            // The reply echoes teleport id 9 with only the first three doubles and the two floats;
            // the other three doubles and the flag bytes are left out.
            val accept = server.next(0x00)
            val expected = PacketWriter().apply {
                writeVarInt(9)
                repeat(3) { writeDouble(1.0) }
                writeFloat(2.0f)
                writeFloat(3.0f)
            }
            assertContentEquals(expected.toByteArray(), accept.data)
            server.send(0x7c) { writeBytes(bytes(0x08, 0x00, 0x02, 'h'.code, 'i'.code, 0x00)) }
            server.send(0x42) { writeBytes(bytes(0x00, 0xff)) }
            eventually { bot.transcript.events.firstOrNull { it.type == BotEventType.CHAT_RECEIVED && it.message == "hi" } }
            // An unrecognised body is still reported, with the packet id in decimal (0x42 = 66)
            // and the bytes in hex.
            eventually { bot.transcript.events.firstOrNull { it.message == "chat packet 66 bytes=00 ff" } }
        }
    }

    @Test
    fun `argument rules refuse before anything is sent`() {
        val bot = bot("unconnected")
        assertFailsWith<IllegalArgumentException> { bot.chat("x".repeat(257)) }
        // 256 characters passes the length rule and then fails only because the bot is not
        // connected.
        assertFailsWith<IllegalStateException> { bot.chat("x".repeat(256)) }
        assertFailsWith<IllegalArgumentException> { bot.command("/") }
        assertFailsWith<IllegalArgumentException> { bot.selectHotbarSlot(9) }
        assertFailsWith<IllegalArgumentException> { bot.walkForward(0) }
        assertFailsWith<IllegalArgumentException> { bot.placeItemInChest(-1, 0) }
        // After all six calls the transcript holds exactly one event, CHAT_SENT.
        assertEquals(listOf(BotEventType.CHAT_SENT), bot.transcript.events.map { it.type })
    }

    /**
     * Each Int keeps only its low byte, so 0xff becomes -1.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /**
     * A peer on loopback that plays the server's side of login and configuration with the
     * library's own transport, then collects what the bot sends in play.
     */
    private inner class ScriptedServer(private val version: MinecraftVersion) : AutoCloseable {
        /**
         * Port 0 picks a free port; the backlog is 1.
         */
        private val listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        private val received = LinkedBlockingQueue<PacketFrame>()
        private lateinit var transport: PacketTransport
        private lateinit var bot: MinecraftBot

        fun connect(): MinecraftBot {
            thread(isDaemon = true) {
                while (!listener.isClosed) {
                    val socket = runCatching { listener.accept() }.getOrNull() ?: break
                    val peer = PacketTransport(socket.getInputStream(), socket.getOutputStream())
                    // The last byte of the first frame is the intent; 1 asks for status, so that
                    // socket is dropped and the loop waits for the next connection.
                    if (peer.readFrame().data.last().toInt() == 1) {
                        socket.close()
                        continue
                    }
                    // This is assigned before any frame reaches the queue, so once next returns,
                    // send can use transport.
                    transport = peer
                    peer.readFrame()
                    peer.writeFrame(0x02)
                    // Copies frames until reading fails, for example when the bot closes the
                    // socket.
                    runCatching { generateSequence { peer.readFrame() }.forEach { received += it } }
                }
            }
            bot = MinecraftBot(ServerAddress("localhost", listener.localPort), version, BotProfile("scripted", UUID.randomUUID()))
            // connect runs on its own thread because it only returns once the exchange below is
            // done.
            thread(isDaemon = true) { runCatching { bot.connect() } }
            next(0x03)
            next(0x00)
            // The known-packs id moves from 0x0e to 0x0f at 26.3, and the bot must send back the
            // same two bytes.
            val knownPacks = if (version >= MinecraftVersion.V26_3) 0x0f else 0x0e
            send(knownPacks) { writeBytes(bytes(0x01, 0x02)) }
            assertContentEquals(bytes(0x01, 0x02), next(0x07).data)
            send(0x03)
            next(0x03)
            // The four bytes 0, 0, 0, 7 give entity id 7, which the bot must adopt.
            send(if (version == MinecraftVersion.V1_21_11) 0x30 else 0x32) { writeBytes(bytes(0, 0, 0, 7)) }
            next(if (version == MinecraftVersion.V1_21_11) 0x2b else 0x2c)
            assertEquals(7, bot.entityId)
            return bot
        }

        fun send(id: Int, block: PacketWriter.() -> Unit = {}) = transport.writeFrame(id, block)

        fun next(id: Int): PacketFrame {
            // Waits up to five seconds, then fails the test instead of hanging.
            val frame = received.poll(5, TimeUnit.SECONDS) ?: error("No packet from the bot.")
            assertEquals(id, frame.id)
            return frame
        }

        fun expect(id: Int, vararg data: Int) {
            assertContentEquals(bytes(*data), next(id).data)
        }

        override fun close() {
            // The bot is closed first. Closing the listener then makes accept fail, which ends the
            // accept loop.
            bot.close()
            listener.close()
        }
    }
}
