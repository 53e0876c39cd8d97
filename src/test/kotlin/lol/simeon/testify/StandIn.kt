package lol.simeon.testify

import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import lol.simeon.testify.client.MinecraftClient
import lol.simeon.testify.client.bot.MinecraftBot
import lol.simeon.testify.core.model.BotProfile
import lol.simeon.testify.core.model.MinecraftVersion
import lol.simeon.testify.core.model.ServerAddress
import lol.simeon.testify.stubs.StandInServer
import net.minestom.server.MinecraftServer
import net.minestom.server.entity.Player
import net.minestom.server.event.Event

/**
 * The stand-in server, started once per test JVM on a free loopback port.
 */
internal object StandIn {
    val address: ServerAddress by lazy { start(onlineMode = false) }

    fun start(onlineMode: Boolean): ServerAddress {
        val port = ServerSocket(0).use { it.localPort }
        StandInServer.start(port, onlineMode)
        return ServerAddress("localhost", port)
    }
}

internal val client = MinecraftClient()

internal fun bot(name: String): MinecraftBot =
    client.bot(StandIn.address, MinecraftVersion.V26_1_1, BotProfile(name, UUID.randomUUID()))

internal fun connectedBot(name: String): MinecraftBot = bot(name).apply { connect() }

internal fun serverPlayer(name: String): Player =
    eventually { MinecraftServer.getConnectionManager().getOnlinePlayerByUsername(name) }

/**
 * Waits until the bot has accepted both spawn positions that Minestom sends, so that none can
 * still overwrite a move or wait for its reply.
 */
internal fun awaitSpawnTeleport(bot: MinecraftBot) =
    eventually { bot.transcript.events.firstOrNull { it.message.startsWith("accept_teleportation id=2 ") } }

/**
 * Polls until the probe gives a value, for at most five seconds.
 */
internal fun <T : Any> eventually(probe: () -> T?): T {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
    while (System.nanoTime() < deadline) {
        probe()?.let { return it }
        Thread.sleep(20)
    }
    return probe() ?: error("Condition not met within 5 seconds.")
}

/**
 * The next server event of this type that matches; call before the action that causes it.
 */
internal inline fun <reified E : Event> nextEvent(crossinline match: (E) -> Boolean = { true }): CompletableFuture<E> {
    val future = CompletableFuture<E>()
    MinecraftServer.getGlobalEventHandler().addListener(E::class.java) { if (match(it)) future.complete(it) }
    return future
}

internal fun <E> CompletableFuture<E>.await(): E = get(5, TimeUnit.SECONDS)
