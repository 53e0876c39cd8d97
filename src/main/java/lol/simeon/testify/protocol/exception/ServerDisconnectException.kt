package lol.simeon.testify.protocol.exception

import lol.simeon.testify.core.model.DisconnectReason

/**
 * The server closed the connection during login or configuration and gave this reason.
 */
class ServerDisconnectException(val reason: DisconnectReason) : RuntimeException(reason.message)
