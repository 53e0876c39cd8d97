package lol.simeon.testify

import java.time.Duration
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import lol.simeon.testify.client.bot.MinecraftBot
import lol.simeon.testify.core.bot.BotEventType
import lol.simeon.testify.core.model.BlockFace
import lol.simeon.testify.core.model.BlockPosition
import lol.simeon.testify.core.model.Hand
import lol.simeon.testify.stubs.StandInServer
import net.minestom.server.coordinate.Vec
import net.minestom.server.entity.Player
import net.minestom.server.entity.PlayerHand
import net.minestom.server.event.entity.EntityAttackEvent
import net.minestom.server.event.player.PlayerBlockInteractEvent
import net.minestom.server.event.player.PlayerChatEvent
import net.minestom.server.event.player.PlayerCommandEvent
import net.minestom.server.event.player.PlayerEntityInteractEvent
import net.minestom.server.event.player.PlayerHandAnimationEvent
import net.minestom.server.event.player.PlayerLoadedEvent
import net.minestom.server.event.player.PlayerUseItemEvent
import net.minestom.server.instance.block.Block
import net.minestom.server.item.Material

class PlayJobsTest {
    /**
     * The lambda yields null until a CHAT_RECEIVED event containing the text appears in the
     * transcript, so eventually keeps polling until the message comes back.
     */
    private fun received(bot: MinecraftBot, text: String) = eventually {
        bot.transcript.events.firstOrNull { it.type == BotEventType.CHAT_RECEIVED && text in it.message }
    }

    @Test
    fun `chat reaches the server and its broadcast comes back`() {
        connectedBot("talker").use { bot ->
            val chat = nextEvent<PlayerChatEvent> { it.player.username == "talker" }
            bot.chat("hello there")
            assertEquals("hello there", chat.await().rawMessage)
            received(bot, "hello there")
        }
    }

    @Test
    fun `a command runs on the server`() {
        connectedBot("commander").use { bot ->
            val command = nextEvent<PlayerCommandEvent> { it.player.username == "commander" }
            // The command is sent with a leading slash, yet the server's event holds it without
            // one; ConnectionTest sends kickme with no slash at all.
            bot.command("/echo ping back")
            assertEquals("echo ping back", command.await().command)
            received(bot, "ping back")
        }
    }

    @Test
    fun `tabComplete returns the server's suggestions`() {
        // The server's suggestions for "/warp " are expected in exactly this order.
        connectedBot("completer").use { bot ->
            assertEquals(listOf("shop", "spawn"), bot.tabComplete("/warp ", Duration.ofSeconds(5)))
        }
    }

    @Test
    fun `moves, looks, sneaking and a relative teleport agree with the server`() {
        connectedBot("walker").use { bot ->
            val player = serverPlayer("walker")
            awaitSpawnTeleport(bot)
            bot.walkForward(4)
            bot.strafeRight(2)
            bot.look(90f, 10f)
            bot.walkBackward(2)
            bot.strafeLeft(2)
            bot.jump()
            // Waits until the server's x and z match the bot's within 1e-6 and its yaw shows 90,
            // so the checks below read a settled location.
            eventually { player.position.takeIf { abs(it.x - bot.location.x) < 1e-6 && abs(it.z - bot.location.z) < 1e-6 && it.yaw() == 90f } }
            // Facing south (yaw 0) right is west, -x; facing west (yaw 90) forward is -x, left is +z.
            assertEquals(0.5 - 0.43 + 0.43, bot.location.x, 1e-6)
            // Each tick moves 0.215 blocks, so 4 ticks give 0.86 and 2 ticks give 0.43. That makes
            // x = 0.5 - 0.43 + 0.43 = 0.5 and z = 0.5 + 0.86 + 0.43 = 1.79, and the jump changes
            // neither.
            assertEquals(0.5 + 0.86 + 0.43, bot.location.z, 1e-6)
            bot.setSneaking(true)
            eventually { Unit.takeIf { player.isSneaking } }
            bot.command("tp 1 2 -3")
            // x and z come from the server instead of being computed, so the bot's location must
            // follow whatever position the server applies for the teleport; only y is pinned, to
            // FLOOR_Y + 2.
            val expected = eventually { player.position.takeIf { abs(it.y - (StandInServer.FLOOR_Y + 2)) < 1e-6 } }
            eventually { Unit.takeIf { abs(bot.location.x - expected.x) < 1e-6 && abs(bot.location.z - expected.z) < 1e-6 } }
            assertEquals(expected.y, bot.location.y, 1e-6)
        }
    }

    @Test
    fun `a respawn into another world is followed by player_loaded`() {
        // Armed before connecting, since the first PlayerLoadedEvent comes during the join; a
        // second listener catches the one after the respawn.
        val joined = nextEvent<PlayerLoadedEvent> { it.player.username == "traveler" }
        connectedBot("traveler").use { bot ->
            joined.await()
            val respawned = nextEvent<PlayerLoadedEvent> { it.player.username == "traveler" }
            bot.command("nether")
            respawned.await()
            // The transcript must hold both the respawn into the nether and the player_loaded sent
            // after it.
            assertTrue(bot.transcript.events.any { it.message.startsWith("respawn dimension=minecraft:the_nether") })
            assertTrue(bot.transcript.events.any { it.message == "player_loaded" })
        }
    }

    @Test
    fun `hotbar selection, item use and swings reach the server`() {
        connectedBot("handy").use { bot ->
            val player = serverPlayer("handy")
            bot.selectHotbarSlot(3)
            eventually { Unit.takeIf { player.heldSlot.toInt() == 3 } }
            bot.selectHotbarSlot(0)
            val use = nextEvent<PlayerUseItemEvent> { it.player == player }
            bot.useHeldItem(Hand.OFF)
            // Hand.OFF must arrive as the server's off hand for both item use and the swing.
            assertEquals(PlayerHand.OFF, use.await().hand)
            val swing = nextEvent<PlayerHandAnimationEvent> { it.player == player }
            bot.swing(Hand.OFF)
            assertEquals(PlayerHand.OFF, swing.await().hand)
        }
    }

    @Test
    fun `blocks are interacted with, placed and broken`() {
        connectedBot("builder").use { bot ->
            awaitSpawnTeleport(bot)
            // The floor block sits one below FLOOR_Y. Aiming at its UP face puts the new stone at
            // FLOOR_Y, the position named by placed, which breakBlock then clears.
            val floor = BlockPosition(0, StandInServer.FLOOR_Y - 1, 1)
            val placed = Vec(0.0, StandInServer.FLOOR_Y.toDouble(), 1.0)
            val interact = nextEvent<PlayerBlockInteractEvent> { it.player.username == "builder" }
            bot.interactBlock(floor, BlockFace.UP, Hand.MAIN)
            assertEquals(floor.y, interact.await().blockPosition.blockY())
            bot.placeBlock(floor, BlockFace.UP, Hand.MAIN)
            eventually { Unit.takeIf { StandInServer.world.getBlock(placed).compare(Block.STONE) } }
            bot.breakBlock(BlockPosition(0, StandInServer.FLOOR_Y, 1), BlockFace.UP)
            eventually { Unit.takeIf { StandInServer.world.getBlock(placed).isAir } }
        }
    }

    @Test
    fun `items move into the chest and back`() {
        connectedBot("looter").use { bot ->
            val player = serverPlayer("looter")
            awaitSpawnTeleport(bot)
            val chest = StandInServer.CHEST_BLOCK
            bot.openChest(BlockPosition(chest.blockX(), chest.blockY(), chest.blockZ()), BlockFace.UP, Hand.MAIN)
            // Window slot 54 is hotbar slot 0, so the stone moves to chest slot 4 and player
            // inventory slot 0 is left empty.
            bot.placeItemInChest(chestSlot = 4, playerInventorySlot = HOTBAR_0)
            eventually { Unit.takeIf { StandInServer.chest.getItemStack(4).material() == Material.STONE } }
            assertTrue(player.inventory.getItemStack(0).isAir)
            // Window slot 55 is hotbar slot 1, which the server shows as player inventory slot 1.
            bot.takeItemFromChest(chestSlot = 4, playerInventorySlot = HOTBAR_0 + 1)
            eventually { Unit.takeIf { player.inventory.getItemStack(1).material() == Material.STONE } }
            assertTrue(StandInServer.chest.getItemStack(4).isAir)
        }
    }

    @Test
    fun `the pig is interacted with and attacked`() {
        connectedBot("farmer").use { bot ->
            val pig = StandInServer.pig
            val interact = nextEvent<PlayerEntityInteractEvent> { it.player.username == "farmer" }
            bot.interactEntity(pig.entityId, Hand.MAIN, sneaking = false)
            assertEquals(pig, interact.await().target)
            val attack = nextEvent<EntityAttackEvent> { it.target == pig }
            bot.attack(pig.entityId)
            // In EntityAttackEvent the attacker is entity and the pig is target, so the cast to
            // Player reads the bot's name.
            assertEquals("farmer", (attack.await().entity as Player).username)
        }
    }

    private companion object {
        /**
         * Window slot of hotbar slot 0 while a three-row chest is open: 27 chest slots, then 27
         * inventory slots.
         */
        const val HOTBAR_0 = 54
    }
}
