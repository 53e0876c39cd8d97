package lol.simeon.testify

import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertFailsWith
import lol.simeon.testify.core.model.BotProfile
import lol.simeon.testify.core.model.MinecraftVersion
import lol.simeon.testify.protocol.exception.UnsupportedOnlineModeException

class OnlineModeTest {
    @Test
    fun `an online-mode server is refused`() {
        val address = StandIn.start(onlineMode = true)
        val bot = client.bot(address, MinecraftVersion.V26_1_1, BotProfile("online", UUID.randomUUID()))
        // connect itself throws, so no further call on the bot is needed.
        assertFailsWith<UnsupportedOnlineModeException> { bot.connect() }
    }
}
