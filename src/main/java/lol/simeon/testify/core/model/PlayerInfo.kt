package lol.simeon.testify.core.model

import java.util.UUID

/**
 * A player listed in a status response's sample.
 */
data class PlayerInfo(val name: String, val id: UUID)
