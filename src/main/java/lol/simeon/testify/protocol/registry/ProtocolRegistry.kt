/*
 * Maps each MinecraftVersion to a fixed table of play-state packet ids and wraps that table in a
 * ProtocolRegistry. The constructor is private, so forVersion is the only way to get one. The
 * three tables are companion vals built once. The newest is a copy of the one before with only the
 * changed ids replaced, so every id it does not name carries over unchanged.
 */
package lol.simeon.testify.protocol.registry

import lol.simeon.testify.core.model.MinecraftVersion

/**
 * The packet ids of one version.
 */
class ProtocolRegistry private constructor(val play: PlayPackets) {
    companion object {
        /**
         * The when is used as a value, so it must cover every MinecraftVersion, and adding a
         * version to the enum will not compile until that version gets a table here. Each call
         * returns a new wrapper around a shared table.
         */
        fun forVersion(version: MinecraftVersion): ProtocolRegistry = ProtocolRegistry(
            when (version) {
                MinecraftVersion.V1_21_11 -> V1_21_11_PLAY
                MinecraftVersion.V26_1_1 -> V26_1_1_PLAY
                MinecraftVersion.V26_3 -> V26_3_PLAY
            }
        )

        /**
         * The oldest table has no attack packet, so attackServerbound is null here. For example,
         * the clientbound keep-alive id is 0x2b here, 0x2c in 26.1.1 and 0x2d in 26.3.
         */
        private val V1_21_11_PLAY = PlayPackets(
            commandSuggestionsClientbound = 0x0f,
            containerSetContentClientbound = 0x12,
            containerSetSlotClientbound = 0x14,
            disconnectClientbound = 0x20,
            disguisedChatClientbound = 0x21,
            keepAliveClientbound = 0x2b,
            levelChunkClientbound = 0x2c,
            loginClientbound = 0x30,
            openScreenClientbound = 0x39,
            pingClientbound = 0x3b,
            playerChatClientbound = 0x3f,
            playerPositionClientbound = 0x46,
            respawnClientbound = 0x50,
            systemChatClientbound = 0x77,
            acceptTeleportationServerbound = 0x00,
            attackServerbound = null,
            chatCommandServerbound = 0x06,
            chatMessageServerbound = 0x08,
            clientTickEndServerbound = 0x0c,
            commandSuggestionServerbound = 0x0e,
            containerClickServerbound = 0x11,
            interactServerbound = 0x19,
            keepAliveServerbound = 0x1b,
            playerPositionServerbound = 0x1d,
            playerRotationServerbound = 0x1f,
            playerActionServerbound = 0x28,
            playerInputServerbound = 0x2a,
            playerLoadedServerbound = 0x2b,
            setHeldItemServerbound = 0x34,
            swingServerbound = 0x3c,
            useItemOnServerbound = 0x3f,
            useItemServerbound = 0x40,
        )

        /**
         * Attack takes serverbound id 0x01, and most serverbound ids after it sit one above their
         * 1.21.11 values, such as chat command going from 0x06 to 0x07. Swing, use-item-on and
         * use-item move up by three.
         */
        private val V26_1_1_PLAY = PlayPackets(
            commandSuggestionsClientbound = 0x0f,
            containerSetContentClientbound = 0x12,
            containerSetSlotClientbound = 0x14,
            disconnectClientbound = 0x20,
            disguisedChatClientbound = 0x21,
            keepAliveClientbound = 0x2c,
            levelChunkClientbound = 0x2d,
            loginClientbound = 0x31,
            openScreenClientbound = 0x3b,
            pingClientbound = 0x3d,
            playerChatClientbound = 0x41,
            playerPositionClientbound = 0x48,
            respawnClientbound = 0x52,
            systemChatClientbound = 0x79,
            acceptTeleportationServerbound = 0x00,
            attackServerbound = 0x01,
            chatCommandServerbound = 0x07,
            chatMessageServerbound = 0x09,
            clientTickEndServerbound = 0x0d,
            commandSuggestionServerbound = 0x0f,
            containerClickServerbound = 0x12,
            interactServerbound = 0x1a,
            keepAliveServerbound = 0x1c,
            playerPositionServerbound = 0x1e,
            playerRotationServerbound = 0x20,
            playerActionServerbound = 0x29,
            playerInputServerbound = 0x2b,
            playerLoadedServerbound = 0x2c,
            setHeldItemServerbound = 0x35,
            swingServerbound = 0x3f,
            useItemOnServerbound = 0x42,
            useItemServerbound = 0x43,
        )

        /**
         * Must stay declared after V26_1_1_PLAY, because companion properties initialize in
         * textual order and copying a table not yet assigned would fail when the companion loads.
         * Swing is the one id that moves down, from 0x3f to 0x2e.
         */
        private val V26_3_PLAY = V26_1_1_PLAY.copy(
            keepAliveClientbound = 0x2d,
            levelChunkClientbound = 0x2e,
            loginClientbound = 0x32,
            openScreenClientbound = 0x3c,
            pingClientbound = 0x3e,
            playerChatClientbound = 0x42,
            playerPositionClientbound = 0x49,
            respawnClientbound = 0x54,
            systemChatClientbound = 0x7c,
            setHeldItemServerbound = 0x36,
            swingServerbound = 0x2e,
        )
    }
}
