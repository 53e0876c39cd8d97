package lol.simeon.testify

import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import lol.simeon.testify.core.bot.BotEventType
import lol.simeon.testify.core.model.MinecraftVersion
import lol.simeon.testify.protocol.exception.ServerDisconnectException
import lol.simeon.testify.stubs.StandInServer

class ConnectionTest {
    @Test
    fun `status ping reports the server version and players`() {
        connectedBot("pinged").use {
            // Protocol 775 is the value MinecraftVersion gives V26_1_1, and the sample holds only
            // the bot itself.
            val status = client.status(StandIn.address, MinecraftVersion.V26_1_1)
            assertEquals(775, status.version.protocol)
            assertEquals(listOf("pinged"), status.players?.sample?.map { it.name })
        }
    }

    @Test
    fun `connect logs in through compression and reaches play`() {
        connectedBot("joiner").use { bot ->
            assertTrue(bot.isConnected)
            assertEquals(serverPlayer("joiner").entityId, bot.entityId)
            assertEquals(BotEventType.CONNECTED, bot.transcript.events.first().type)
        }
    }

    @Test
    fun `connectedPlayers lists those online when the bot connected`() {
        connectedBot("first").use {
            // The second bot sees only the first, so the list leaves out the bot itself.
            connectedBot("second").use { second ->
                assertEquals(setOf("first"), second.connectedPlayers.map { it.name }.toSet())
            }
        }
    }

    @Test
    fun `a kick at login becomes the reason connect fails with`() {
        StandInServer.loginKickReason = "Not on the list"
        try {
            val bot = bot("refused")
            val failure = assertFailsWith<ServerDisconnectException> { bot.connect() }
            assertEquals("Not on the list", failure.reason.message)
            // A refused connect also leaves its reason in lastDisconnectReason.
            assertEquals("Not on the list", bot.lastDisconnectReason?.message)
            assertFalse(bot.isConnected)
        } finally {
            StandInServer.loginKickReason = null
        }
    }

    @Test
    fun `close ends the connection on both sides`() {
        val bot = connectedBot("leaver")
        val player = serverPlayer("leaver")
        bot.close()
        // After close the reason is "Closed", and the server side is then polled until the player
        // shows as offline.
        assertEquals("Closed", bot.awaitDisconnect(Duration.ofSeconds(1))?.message)
        assertFalse(bot.isConnected)
        eventually { Unit.takeIf { !player.isOnline } }
    }

    @Test
    fun `a kick in play is read as the disconnect reason`() {
        connectedBot("kicked").use { bot ->
            assertNull(bot.awaitDisconnect(Duration.ofMillis(50)))
            awaitSpawnTeleport(bot)
            bot.command("kickme")
            assertEquals("Kicked by command", bot.awaitDisconnect(Duration.ofSeconds(5))?.message)
            assertFalse(bot.isConnected)
        }
    }
}
