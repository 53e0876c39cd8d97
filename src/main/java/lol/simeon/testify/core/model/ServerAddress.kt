package lol.simeon.testify.core.model

/**
 * The host name and TCP port of a server.
 */
data class ServerAddress(val host: String, val port: Int)
