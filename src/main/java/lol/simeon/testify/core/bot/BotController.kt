/*
 * Declares what a test can read from one connected bot and what it can ask the bot to do, from
 * connecting through chat, movement, blocks, containers and entities. No implementation is shown
 * here, so the behaviour noted below is what the tests expect of one. Because a bot is
 * AutoCloseable it fits in a use block, and ConnectionTest expects close to end the connection
 * with the reason "Closed".
 */
package lol.simeon.testify.core.bot

import java.time.Duration
import lol.simeon.testify.core.model.BlockFace
import lol.simeon.testify.core.model.BlockPosition
import lol.simeon.testify.core.model.BotLocation
import lol.simeon.testify.core.model.BotProfile
import lol.simeon.testify.core.model.DisconnectReason
import lol.simeon.testify.core.model.Hand
import lol.simeon.testify.core.model.MinecraftVersion
import lol.simeon.testify.core.model.PlayerInfo
import lol.simeon.testify.core.model.ServerAddress

/**
 * What a test drives on one bot: its connection, chat and commands, movement, items, blocks,
 * containers and entities, and the transcript of what it sent and received.
 */
interface BotController : AutoCloseable {
    val address: ServerAddress
    val version: MinecraftVersion
    val profile: BotProfile
    val transcript: BotTranscript
    val location: BotLocation
    val connectedPlayers: List<PlayerInfo>
    val entityId: Int
    val isConnected: Boolean
    val selectedHotbarSlot: Int
    val lastDisconnectReason: DisconnectReason?

    fun connect()
    fun disconnect(reason: String)
    /**
     * Gives null when the timeout passes with no disconnect; ConnectionTest asserts null after 50
     * ms on a live bot.
     */
    fun awaitDisconnect(timeout: Duration): DisconnectReason?
    fun awaitConnected(timeout: Duration): Boolean

    fun chat(message: String)
    fun command(command: String)
    fun tabComplete(text: String, timeout: Duration): List<String>

    fun walkForward(ticks: Int)
    fun walkBackward(ticks: Int)
    fun strafeLeft(ticks: Int)
    fun strafeRight(ticks: Int)
    fun jump()
    fun setSneaking(enabled: Boolean)
    fun look(yaw: Float, pitch: Float)

    fun selectHotbarSlot(slot: Int)
    fun useHeldItem(hand: Hand)
    fun swing(hand: Hand)

    fun interactBlock(position: BlockPosition, face: BlockFace, hand: Hand)
    fun placeBlock(position: BlockPosition, face: BlockFace, hand: Hand)
    fun breakBlock(position: BlockPosition, face: BlockFace)

    fun openChest(position: BlockPosition, face: BlockFace, hand: Hand)
    /**
     * PlayJobsTest passes playerInventorySlot as an index in the open chest window, which is 54
     * for hotbar slot 0 of a three-row chest.
     */
    fun placeItemInChest(chestSlot: Int, playerInventorySlot: Int)
    fun takeItemFromChest(chestSlot: Int, playerInventorySlot: Int)

    fun interactEntity(entityId: Int, hand: Hand, sneaking: Boolean)
    fun attack(entityId: Int)
}
