package lol.simeon.testify.protocol.exception

/**
 * The server asked for encryption, which means online mode; bots only log in offline.
 */
class UnsupportedOnlineModeException : RuntimeException("The server runs in online mode; only offline mode is supported.")
