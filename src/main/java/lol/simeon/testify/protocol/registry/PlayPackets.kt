package lol.simeon.testify.protocol.registry

/**
 * Play-state packet ids of one version; attackServerbound is null where attacks go through the
 * interact packet.
 */
data class PlayPackets(
    val commandSuggestionsClientbound: Int,
    val containerSetContentClientbound: Int,
    val containerSetSlotClientbound: Int,
    val disconnectClientbound: Int,
    val disguisedChatClientbound: Int,
    val keepAliveClientbound: Int,
    val levelChunkClientbound: Int,
    val loginClientbound: Int,
    val openScreenClientbound: Int,
    val pingClientbound: Int,
    val playerChatClientbound: Int,
    val playerPositionClientbound: Int,
    val respawnClientbound: Int,
    val systemChatClientbound: Int,
    val acceptTeleportationServerbound: Int,
    val attackServerbound: Int?,
    val chatCommandServerbound: Int,
    val chatMessageServerbound: Int,
    val clientTickEndServerbound: Int,
    val commandSuggestionServerbound: Int,
    val containerClickServerbound: Int,
    val interactServerbound: Int,
    val keepAliveServerbound: Int,
    val playerPositionServerbound: Int,
    val playerRotationServerbound: Int,
    val playerActionServerbound: Int,
    val playerInputServerbound: Int,
    val playerLoadedServerbound: Int,
    val setHeldItemServerbound: Int,
    val swingServerbound: Int,
    val useItemOnServerbound: Int,
    val useItemServerbound: Int,
)
