package lol.simeon.testify.core.model

import java.util.UUID

/**
 * The name and UUID a bot sends in its login start packet.
 */
data class BotProfile(val name: String, val uuid: UUID)
