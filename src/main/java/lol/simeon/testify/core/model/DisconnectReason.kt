package lol.simeon.testify.core.model

/**
 * Why a connection ended, as plain text.
 */
data class DisconnectReason(val message: String)
