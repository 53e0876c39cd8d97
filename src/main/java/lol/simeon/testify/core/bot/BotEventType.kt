package lol.simeon.testify.core.bot

/**
 * The kinds of events a bot records in its transcript.
 */
enum class BotEventType {
    DISCONNECTED,
    CONNECTED,
    CHAT_SENT,
    CHAT_RECEIVED,
    COMMAND_SENT,
    ACTION_SENT,
    MOVEMENT_SENT,
    PACKET_RECEIVED,
}
