/*
 * Stand-in server, not part of the library: a plain Minestom server (the served
 * net.minestom:minestom package, protocol 775, Java 25) that the tests and the README example run
 * against, since a game's server is not rebuilt here. It holds only what the bot jobs need: offline
 * login (or online mode, to be refused), an optional kick at login, a status that lists who is
 * online, a flat creative world with a chest and a pig, a second world to respawn into, and a few
 * commands. One per JVM, as Minestom is.
 */
package lol.simeon.testify.stubs

import net.kyori.adventure.text.Component
import net.minestom.server.Auth
import net.minestom.server.MinecraftServer
import net.minestom.server.command.builder.Command
import net.minestom.server.command.builder.arguments.Argument
import net.minestom.server.command.builder.arguments.ArgumentType
import net.minestom.server.command.builder.suggestion.SuggestionEntry
import net.minestom.server.coordinate.Pos
import net.minestom.server.entity.Entity
import net.minestom.server.entity.EntityType
import net.minestom.server.entity.GameMode
import net.minestom.server.entity.Player
import net.minestom.server.entity.RelativeFlags
import net.minestom.server.event.player.AsyncPlayerConfigurationEvent
import net.minestom.server.event.player.AsyncPlayerPreLoginEvent
import net.minestom.server.event.player.PlayerBlockInteractEvent
import net.minestom.server.event.player.PlayerSpawnEvent
import net.minestom.server.event.player.PlayerTickEvent
import net.minestom.server.event.server.ServerListPingEvent
import net.minestom.server.instance.InstanceContainer
import net.minestom.server.instance.block.Block
import net.minestom.server.inventory.Inventory
import net.minestom.server.inventory.InventoryType
import net.minestom.server.item.ItemStack
import net.minestom.server.item.Material
import net.minestom.server.ping.Status
import net.minestom.server.registry.RegistryKey
import net.minestom.server.world.DimensionType

object StandInServer {
    const val FLOOR_Y = 40
    val SPAWN = Pos(0.5, FLOOR_Y.toDouble(), 0.5)
    val CHEST_BLOCK = Pos(2.0, FLOOR_Y.toDouble(), 0.0)
    val chest = Inventory(InventoryType.CHEST_3_ROW, "Chest")
    lateinit var world: InstanceContainer
    lateinit var pig: Entity

    /**
     * When set, every login is refused with this reason before configuration.
     */
    @Volatile
    var loginKickReason: String? = null

    fun start(port: Int, onlineMode: Boolean = false) {
        val server = MinecraftServer.init(if (onlineMode) Auth.Online() else Auth.Offline())
        MinecraftServer.setCompressionThreshold(COMPRESSION_THRESHOLD)
        val instances = MinecraftServer.getInstanceManager()
        world = instances.createInstanceContainer().flat()
        world.setBlock(CHEST_BLOCK, Block.CHEST)
        val nether = instances.createInstanceContainer(RegistryKey.unsafeOf<DimensionType>("minecraft:the_nether")).flat()
        pig = Entity(EntityType.PIG).apply { setInstance(world, Pos(0.5, FLOOR_Y.toDouble(), 3.5)) }

        MinecraftServer.getGlobalEventHandler()
            .addListener(AsyncPlayerPreLoginEvent::class.java) { event ->
                loginKickReason?.let { event.connection.kick(Component.text(it)) }
            }
            .addListener(AsyncPlayerConfigurationEvent::class.java) { event ->
                event.spawningInstance = world
                event.player.respawnPoint = SPAWN
            }
            .addListener(PlayerSpawnEvent::class.java) { event ->
                event.player.gameMode = GameMode.CREATIVE
                event.player.inventory.setItemStack(0, ItemStack.of(Material.STONE, STONE_COUNT))
            }
            .addListener(ServerListPingEvent::class.java) { event ->
                val players = MinecraftServer.getConnectionManager().onlinePlayers
                event.status = Status.builder(event.status)
                    .playerInfo(Status.PlayerInfo(players.size, MAX_PLAYERS, players.toList()))
                    .build()
            }
            // The bots send no chunk batch acknowledgements, so the stand-in gives them each tick;
            // without them chunks stop after the first batch.
            .addListener(PlayerTickEvent::class.java) { it.player.onChunkBatchReceived(CHUNKS_PER_TICK) }
            .addListener(PlayerBlockInteractEvent::class.java) { event ->
                if (event.block.compare(Block.CHEST)) event.player.openInventory(chest)
            }

        MinecraftServer.getCommandManager().apply {
            register(playerCommand("echo", ArgumentType.StringArray("text")) { player, text: Array<String> ->
                player.sendMessage(text.joinToString(" "))
            })
            register(playerCommand("warp", ArgumentType.Word("place").setSuggestionCallback { _, _, suggestion ->
                WARPS.forEach { suggestion.addEntry(SuggestionEntry(it)) }
            }) { player, place: String -> player.sendMessage("Warped to $place") })
            register(playerCommand("tp", ArgumentType.StringArray("offset")) { player, offset: Array<String> ->
                val (x, y, z) = offset.map(String::toDouble)
                player.teleport(Pos(x, y, z), null, RelativeFlags.COORD)
            })
            register(playerCommand("kickme") { player, _: Unit -> player.kick("Kicked by command") })
            register(playerCommand("nether") { player, _: Unit -> player.setInstance(nether, SPAWN) })
        }
        server.start("localhost", port)
    }

    private fun InstanceContainer.flat(): InstanceContainer = apply {
        setGenerator { it.modifier().fillHeight(0, FLOOR_Y, Block.STONE) }
    }

    /**
     * A command run by players, with at most one argument handed to the action.
     */
    private fun <T> playerCommand(
        name: String,
        argument: Argument<*>? = null,
        action: (Player, T) -> Unit,
    ) = Command(name).apply {
        @Suppress("UNCHECKED_CAST")
        if (argument == null) {
            setDefaultExecutor { sender, _ -> action(sender as Player, Unit as T) }
        } else {
            addSyntax({ sender, context -> action(sender as Player, context.get(argument) as T) }, argument)
        }
    }

    private const val COMPRESSION_THRESHOLD = 64
    private const val STONE_COUNT = 16
    private const val MAX_PLAYERS = 20
    private const val CHUNKS_PER_TICK = 25f
    private val WARPS = listOf("shop", "spawn")
}

/**
 * Starts the stand-in on this machine: the port (25565 by default), then "online" for online mode.
 */
fun main(args: Array<String>) {
    StandInServer.start(args.getOrNull(0)?.toInt() ?: 25565, onlineMode = "online" in args)
}
