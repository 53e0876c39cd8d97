/*
 * Creates status pings and bots that share one StatusClient, the constructor's instance or a fresh
 * default.
 */
package lol.simeon.testify.client

import lol.simeon.testify.client.bot.DEFAULT_LOCALE
import lol.simeon.testify.client.bot.MinecraftBot
import lol.simeon.testify.core.model.BotProfile
import lol.simeon.testify.core.model.MinecraftVersion
import lol.simeon.testify.core.model.ServerAddress
import lol.simeon.testify.core.model.StatusResponse
import lol.simeon.testify.protocol.status.StatusClient

class MinecraftClient(
    private val statusClient: StatusClient = StatusClient(),
) {
    /**
     * Hands the address and version straight to the shared client's ping and returns its response.
     */
    fun status(address: ServerAddress, version: MinecraftVersion): StatusResponse =
        statusClient.ping(address, version)

    /**
     * Each call makes a new MinecraftBot that is given the same status client; locale falls back
     * to DEFAULT_LOCALE.
     */
    fun bot(
        address: ServerAddress,
        version: MinecraftVersion,
        profile: BotProfile,
        locale: String = DEFAULT_LOCALE,
    ): MinecraftBot = MinecraftBot(address, version, profile, statusClient, locale)
}
