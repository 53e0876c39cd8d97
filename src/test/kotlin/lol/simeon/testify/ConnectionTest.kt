package lol.simeon.testify

import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import lol.simeon.testify.core.bot.BotEventType
import lol.simeon.testify.core.model.MinecraftVersion

class ConnectionTest {
    @Test
    fun `status ping reports the server version and players`() {
        connectedBot("pinged").use {
            val status = client.status(StandIn.address, MinecraftVersion.V26_1_1)
            println(status)
            assertEquals(775, status.version.protocol)
            assertTrue(status.players!!.online >= 1)
        }
    }

    @Test
    fun `connect logs in through compression and reaches play`() {
        connectedBot("joiner").use { bot ->
            assertTrue(bot.isConnected)
            assertEquals(serverPlayer("joiner").entityId, bot.entityId)
            println(bot.transcript.events.joinToString("\n"))
        }
    }
}
