/*
 * Stateless helpers for bot code: hand wire ids, movement-input bitmasks, relative or absolute
 * teleport values, chat-frame checks, argument checks, and fixed-shape packet fields written
 * through PacketWriter extensions. Callers combine them while building or reading play packets.
 *
 * Runs one offline-mode Minecraft client connection. connect pings the server status, opens a TCP
 * socket, runs the offline login flow over a PacketTransport, then starts a daemon reader thread.
 * That thread sends each play-state frame to a handler while the caller's thread sends actions
 * through sendPlayPacket. The state, latches, location and container fields are volatile and
 * shared by the caller and the reader thread, and movementLock guards read-modify-write of the
 * location and the held input flags. connect must finish first, because sendPlayPacket refuses to
 * write outside the PLAY state; most inbound and outbound events are appended to the transcript.
 */
package lol.simeon.testify.client.bot

import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import java.time.Instant
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import lol.simeon.testify.core.bot.BotController
import lol.simeon.testify.core.bot.BotEventType
import lol.simeon.testify.core.bot.BotTranscript
import lol.simeon.testify.core.model.BlockFace
import lol.simeon.testify.core.model.BlockPosition
import lol.simeon.testify.core.model.BotLocation
import lol.simeon.testify.core.model.BotProfile
import lol.simeon.testify.core.model.DisconnectReason
import lol.simeon.testify.core.model.Hand
import lol.simeon.testify.core.model.MinecraftVersion
import lol.simeon.testify.core.model.PlayerInfo
import lol.simeon.testify.core.model.ServerAddress
import lol.simeon.testify.core.model.StatusResponse
import lol.simeon.testify.protocol.codec.PacketWriter
import lol.simeon.testify.protocol.exception.ServerDisconnectException
import lol.simeon.testify.protocol.registry.PlayPackets
import lol.simeon.testify.protocol.registry.ProtocolRegistry
import lol.simeon.testify.protocol.status.StatusClient
import lol.simeon.testify.protocol.text.DisconnectParser
import lol.simeon.testify.protocol.text.TextComponentDecoder
import lol.simeon.testify.protocol.transport.PacketFrame
import lol.simeon.testify.protocol.transport.PacketTransport

internal const val DEFAULT_LOCALE = "en_us"

private const val INPUT_NONE = 0
private const val INPUT_FORWARD = 1 shl 0
private const val INPUT_BACKWARD = 1 shl 1
private const val INPUT_LEFT = 1 shl 2
private const val INPUT_RIGHT = 1 shl 3
private const val INPUT_JUMP = 1 shl 4
private const val INPUT_SHIFT = 1 shl 5

private const val ON_GROUND_FLAG = 0x01

private const val LAST_SEEN_BITSET_BYTES = 3
private const val LAST_SEEN_CHECKSUM_IGNORE = 0

internal val Hand.protocolId: Int
    get() = when (this) {
        Hand.MAIN -> 0
        Hand.OFF -> 1
    }

/**
 * The comparison groups as (flags and flag) == flag, so every bit of flag must be set. If so,
 * incoming is an offset: current 10.0 and incoming 2.5 give 12.5. If not, incoming replaces
 * current and gives 2.5.
 */
internal fun resolveTeleportCoordinate(current: Double, incoming: Double, flags: Int, flag: Int): Double =
    if (flags and flag == flag) current + incoming else incoming

internal fun resolveTeleportRotation(current: Float, incoming: Float, flags: Int, flag: Int): Float =
    if (flags and flag == flag) current + incoming else incoming

/**
 * Builds the set of the three chat packet ids on each call, then tests the frame id against it.
 */
internal fun isChatFrame(frame: PacketFrame, playPackets: PlayPackets): Boolean = frame.id in setOf(
    playPackets.systemChatClientbound,
    playPackets.disguisedChatClientbound,
    playPackets.playerChatClientbound,
)

internal fun requirePositiveTicks(ticks: Int) {
    require(ticks > 0) { "Movement ticks must be positive." }
}

internal fun requireContainerSlot(slot: Int, label: String) {
    require(slot >= 0) { "$label must be zero or greater." }
}

/**
 * The sign of each tick count picks a direction, and zero sets no bit on that axis. For example,
 * forwardTicks -3 and strafeTicks 2 give BACKWARD or RIGHT, which is 2 or 8 = 10. Jump and shift
 * are never set here.
 */
internal fun movementInputFlags(forwardTicks: Int, strafeTicks: Int): Int {
    var flags = INPUT_NONE
    if (forwardTicks > 0) flags = flags or INPUT_FORWARD
    if (forwardTicks < 0) flags = flags or INPUT_BACKWARD
    if (strafeTicks < 0) flags = flags or INPUT_LEFT
    if (strafeTicks > 0) flags = flags or INPUT_RIGHT
    return flags
}

internal fun PacketWriter.writeMovementFlags(onGround: Boolean) {
    writeByte(if (onGround) ON_GROUND_FLAG else 0x00)
}

/**
 * Writes zero acknowledged messages, then a zero-filled 3-byte bitset, then the fixed checksum
 * byte.
 */
internal fun PacketWriter.writeEmptyLastSeenUpdate() {
    writeVarInt(0)
    writeBytes(ByteArray(LAST_SEEN_BITSET_BYTES))
    writeByte(LAST_SEEN_CHECKSUM_IGNORE)
}

/**
 * A lone false boolean encodes the stack as absent.
 */
internal fun PacketWriter.writeEmptyHashedStack() {
    writeBoolean(false)
}

/**
 * A virtual Minecraft client that logs in offline and drives play-state packets.
 */
class MinecraftBot(
    override val address: ServerAddress,
    override val version: MinecraftVersion,
    override val profile: BotProfile,
    private val statusClient: StatusClient = StatusClient(),
    val locale: String = DEFAULT_LOCALE,
) : BotController {
    init {
        // The locale is checked when the bot is built, so an empty or 17-character locale fails
        // before any socket is opened.
        require(locale.length in 1..MAX_LOCALE_LENGTH) { "Client locale must be 1 to 16 characters long." }
    }

    /**
     * Packet ids are looked up once for this version; every send and every comparison in
     * handlePlayFrame uses this registry's play ids.
     */
    private val registry: ProtocolRegistry = ProtocolRegistry.forVersion(version)
    /**
     * Released by handlePlayLogin on the reader thread; connect swaps in a fresh one-count latch
     * so awaitConnected only sees the current connection's login.
     */
    @Volatile
    private var connectedLatch = CountDownLatch(1)
    /**
     * Released by disconnect, by a server disconnect packet, or by a read failure while in PLAY;
     * awaitDisconnect returns once it is released or times out.
     */
    @Volatile
    private var disconnectLatch = CountDownLatch(1)
    /**
     * Gates container clicks: openChest and connect arm a fresh latch, and only
     * updateContainerState releases it.
     */
    @Volatile
    private var containerOpenLatch = CountDownLatch(1)
    /**
     * Target window for container clicks; null until a nonzero container update, or an open-screen
     * packet, arrives after openChest or connect.
     */
    @Volatile
    private var activeContainerId: Int? = null
    /**
     * Echoed in each container click; taken from the latest content or slot update of the active
     * container and reset to 0 when a screen opens.
     */
    @Volatile
    private var activeContainerStateId = 0
    /**
     * Seeded from the status ping's player sample on connect; synchronized so connectedPlayers can
     * copy it while it is refilled.
     */
    private val players = Collections.synchronizedList(mutableListOf<PlayerInfo>())
    /**
     * Maps a tab-complete transaction id to the future that handleCommandSuggestions completes.
     */
    private val pendingSuggestions = ConcurrentHashMap<Int, CompletableFuture<List<String>>>()
    /**
     * incrementAndGet runs before use, so the first transaction id is 1.
     */
    private val nextSuggestionId = AtomicInteger()
    /**
     * Guards currentLocation copies and heldInputFlags, which the caller's thread and the reader
     * thread both read and replace.
     */
    private val movementLock = Any()
    /**
     * Input bits held across moves; only setSneaking sets or clears INPUT_SHIFT here, and
     * sendPlayerInput ORs these bits into every player input packet.
     */
    private var heldInputFlags = INPUT_NONE

    /**
     * Closed and cleared by closeSocket; once it is closed, the reader thread's next read fails
     * and its loop ends.
     */
    @Volatile
    private var socket: Socket? = null

    /**
     * activeTransport throws while this is null, before connect and after closeSocket.
     */
    @Volatile
    private var transport: PacketTransport? = null

    /**
     * Moves DISCONNECTED to CONNECTING when the socket is opened, then to PLAY after login; the
     * reader loop runs only while PLAY, and sendPlayPacket checks it before each write.
     */
    @Volatile
    private var state: BotState = BotState.DISCONNECTED

    /**
     * Result of the status ping in connect, or null when the ping threw.
     */
    @Volatile
    private var latestStatus: StatusResponse? = null

    /**
     * The bot's own record of its position and rotation, replaced with copies by moves, looks and
     * server position syncs.
     */
    @Volatile
    private var currentLocation = BotLocation()

    /**
     * Set locally by selectHotbarSlot only; nothing from the server updates it.
     */
    @Volatile
    override var selectedHotbarSlot = 0
        private set

    /**
     * First int of the play login packet; null before that packet and after connect resets it,
     * which makes entityId throw.
     */
    @Volatile
    private var playerEntityId: Int? = null

    /**
     * Set by a respawn packet; the next position sync turns it into awaitingRespawnChunk.
     */
    @Volatile
    private var awaitingRespawnPosition = false

    /**
     * True from the post-respawn position sync until a chunk covering the bot's position arrives,
     * which triggers the player-loaded packet.
     */
    @Volatile
    private var awaitingRespawnChunk = false
    /**
     * Chunk x/z pairs received since the respawn, kept so the bot's chunk matches whether it came
     * before or after the position sync.
     */
    private val respawnChunks = mutableSetOf<Pair<Int, Int>>()

    /**
     * Appended to from both the caller's thread and the reader thread.
     */
    override val transcript = BotTranscript()

    /**
     * Cleared by connect; set by a login-time ServerDisconnectException, by disconnect, by a
     * server disconnect packet, or by a reader failure.
     */
    @Volatile
    override var lastDisconnectReason: DisconnectReason? = null
        private set
    /**
     * Feeds the sequence field of use-item, use-item-on and player-action packets; it starts at 1
     * and connect does not reset it.
     */
    private var sequence = 1

    override val location: BotLocation
        get() = currentLocation

    override val connectedPlayers: List<PlayerInfo>
        get() = players.toList()

    override val entityId: Int
        get() = playerEntityId ?: error("Bot ${profile.name} has not received its play login packet yet.")

    /**
     * Needs both PLAY and a released login latch, so it stays false between the end of the login
     * flow and the play login packet.
     */
    override val isConnected: Boolean
        get() = state == BotState.PLAY && connectedLatch.count == 0L

    val observedStatus: StatusResponse?
        get() = latestStatus

    private val activeTransport: PacketTransport
        get() = transport ?: error("Bot transport is not initialized.")

    /**
     * Resets the per-connection latches and flags before touching the network, so a reconnect sees
     * no stale releases. The reader thread must start before requirePlayLogin waits, because only
     * that thread releases connectedLatch.
     */
    override fun connect() {
        // Only a DISCONNECTED bot may connect; CONNECTING or PLAY throws IllegalStateException.
        check(state == BotState.DISCONNECTED) { "Bot is already connected or connecting." }
        connectedLatch = CountDownLatch(1)
        disconnectLatch = CountDownLatch(1)
        containerOpenLatch = CountDownLatch(1)
        activeContainerId = null
        activeContainerStateId = 0
        awaitingRespawnPosition = false
        awaitingRespawnChunk = false
        respawnChunks.clear()
        lastDisconnectReason = null
        playerEntityId = null
        synchronized(movementLock) { heldInputFlags = INPUT_NONE }
        // A failed status ping does not stop the connection; latestStatus becomes null and the
        // player list ends up empty.
        latestStatus = runCatching { statusClient.ping(address, version) }.getOrNull()
        refreshPlayersFromStatus()
        state = BotState.CONNECTING
        // With soTimeout set, any read blocked longer than 5 seconds throws SocketTimeoutException
        // from the socket stream.
        val newSocket = Socket().apply { soTimeout = READ_TIMEOUT_MILLIS }
        // Waits at most 5 seconds for the TCP handshake.
        newSocket.connect(InetSocketAddress(address.host, address.port), CONNECT_TIMEOUT_MILLIS)
        socket = newSocket
        transport = PacketTransport(newSocket.getInputStream(), newSocket.getOutputStream())
        try {
            performOfflineLogin()
            // PLAY must be set before the reader thread starts, because its loop exits as soon as
            // the state differs.
            state = BotState.PLAY
            startReaderThread()
            requirePlayLogin()
            announcePlayerLoaded()
        } catch (failure: Throwable) {
            state = BotState.DISCONNECTED
            closeSocket()
            throw failure
        }
    }

    /**
     * Local close: records the reason and drops to DISCONNECTED before closing, so the reader's
     * failing read is ignored rather than recorded as a server drop. No disconnect packet is
     * written; the socket is just closed.
     */
    override fun disconnect(reason: String) {
        lastDisconnectReason = DisconnectReason(reason)
        transcript.record(BotEventType.DISCONNECTED, reason)
        state = BotState.DISCONNECTED
        closeSocket()
        disconnectLatch.countDown()
    }

    /**
     * Returns the last reason even if the wait timed out, so it may be null while the bot is still
     * connected.
     */
    override fun awaitDisconnect(timeout: Duration): DisconnectReason? {
        disconnectLatch.await(timeout.toMillis(), TimeUnit.MILLISECONDS)
        return lastDisconnectReason
    }

    /**
     * Skips the wait when already connected; isConnected is read again afterwards, so a timeout
     * yields false.
     */
    override fun awaitConnected(timeout: Duration): Boolean {
        if (!isConnected) {
            connectedLatch.await(timeout.toMillis(), TimeUnit.MILLISECONDS)
        }
        return isConnected
    }

    /**
     * Uses the chat packet layout with the current time, a zero salt, false for an unsigned
     * message and an empty last-seen update.
     */
    override fun chat(message: String) {
        // Counts UTF-16 chars: 256 passes and 257 throws before anything is recorded or sent.
        require(message.length <= MAX_CHAT_LENGTH) { "Chat messages cannot exceed 256 characters." }
        transcript.record(BotEventType.CHAT_SENT, message)
        sendPlayPacket(registry.play.chatMessageServerbound) { writer ->
            writer.writeString(message)
            writer.writeLong(Instant.now().toEpochMilli())
            writer.writeLong(0L)
            writer.writeBoolean(false)
            writer.writeEmptyLastSeenUpdate()
        }
    }

    override fun command(command: String) {
        // One leading slash is dropped, so "/say hi" and "say hi" send the same text, and "/"
        // alone becomes blank and is rejected.
        val normalized = command.removePrefix("/")
        require(normalized.isNotBlank()) { "Command cannot be blank." }
        transcript.record(BotEventType.COMMAND_SENT, normalized)
        sendPlayPacket(registry.play.chatCommandServerbound) { writer ->
            writer.writeString(normalized)
        }
    }

    /**
     * Blocks the caller until the reader thread completes this transaction's future or the timeout
     * runs out.
     */
    override fun tabComplete(text: String, timeout: Duration): List<String> {
        val transactionId = nextSuggestionId.incrementAndGet()
        val response = CompletableFuture<List<String>>()
        pendingSuggestions[transactionId] = response
        try {
            transcript.record(BotEventType.ACTION_SENT, "tab_complete id=$transactionId text=$text")
            sendPlayPacket(registry.play.commandSuggestionServerbound) { writer ->
                writer.writeVarInt(transactionId)
                writer.writeString(text)
            }
            // A timeout becomes IllegalStateException; failures from sendPlayPacket propagate
            // unchanged.
            return response.get(timeout.toMillis(), TimeUnit.MILLISECONDS)
        } catch (timedOut: TimeoutException) {
            throw IllegalStateException("No command suggestions for \"$text\" arrived within $timeout.", timedOut)
        } finally {
            // Removing the entry in finally means a late reply finds no future and is only
            // recorded.
            pendingSuggestions.remove(transactionId)
        }
    }

    override fun walkForward(ticks: Int) {
        requirePositiveTicks(ticks)
        moveFacing(forwardTicks = ticks)
    }

    override fun walkBackward(ticks: Int) {
        requirePositiveTicks(ticks)
        // Backward reuses the forward axis with negative ticks.
        moveFacing(forwardTicks = -ticks)
    }

    override fun strafeLeft(ticks: Int) {
        requirePositiveTicks(ticks)
        // Left is negative strafe ticks, so moveFacing flips the (-cos yaw, -sin yaw) right vector.
        moveFacing(strafeTicks = -ticks)
    }

    override fun strafeRight(ticks: Int) {
        requirePositiveTicks(ticks)
        moveFacing(strafeTicks = ticks)
    }

    /**
     * Sends one airborne position 0.42 blocks up, then at once a grounded position back at the
     * start height, with no arc between; x and z do not change.
     */
    override fun jump() {
        val startY = currentLocation.y
        move(yDelta = JUMP_DELTA, onGround = false, inputFlags = INPUT_JUMP)
        moveTo(currentLocation.copy(y = startY, onGround = true))
    }

    /**
     * Updates the held bits and sends them in a player input packet without any movement, then a
     * tick end.
     */
    override fun setSneaking(enabled: Boolean) {
        transcript.record(BotEventType.ACTION_SENT, if (enabled) "start_sneaking" else "stop_sneaking")
        synchronized(movementLock) {
            heldInputFlags = if (enabled) {
                heldInputFlags or INPUT_SHIFT
            } else {
                heldInputFlags and INPUT_SHIFT.inv()
            }
        }
        sendPlayerInput(INPUT_NONE)
        sendClientTickEnd()
    }

    /**
     * Rotation-only packet; the position is unchanged and onGround comes from the current
     * location.
     */
    override fun look(yaw: Float, pitch: Float) {
        val next = synchronized(movementLock) {
            currentLocation.copy(yaw = yaw, pitch = pitch).also { currentLocation = it }
        }
        transcript.record(BotEventType.MOVEMENT_SENT, "look yaw=$yaw pitch=$pitch location=$next")
        sendPlayPacket(registry.play.playerRotationServerbound) { writer ->
            writer.writeFloat(yaw)
            writer.writeFloat(pitch)
            writer.writeMovementFlags(next.onGround)
        }
        sendClientTickEnd()
    }

    override fun selectHotbarSlot(slot: Int) {
        // The range is inclusive, so 9 throws before the slot or transcript changes.
        require(slot in HOTBAR_RANGE) { "Hotbar slot must be between 0 and 8." }
        selectedHotbarSlot = slot
        transcript.record(BotEventType.ACTION_SENT, "select_hotbar_slot $slot")
        sendPlayPacket(registry.play.setHeldItemServerbound) { writer -> writer.writeShort(slot) }
    }

    override fun useHeldItem(hand: Hand) {
        transcript.record(BotEventType.ACTION_SENT, "use_item ${hand.name.lowercase()}")
        // Takes a snapshot under the lock so yaw and pitch come from the same location.
        val rotation = synchronized(movementLock) { currentLocation }
        sendPlayPacket(registry.play.useItemServerbound) { writer ->
            writer.writeVarInt(hand.protocolId)
            writer.writeVarInt(nextSequence())
            writer.writeFloat(rotation.yaw)
            writer.writeFloat(rotation.pitch)
        }
    }

    override fun swing(hand: Hand) {
        // From V26_3 the swing packet has no hand field, so only the main hand is allowed and the
        // payload is empty; earlier versions write the hand id.
        val handlessSwing = version >= MinecraftVersion.V26_3
        require(!handlessSwing || hand == Hand.MAIN) {
            "Minecraft ${version.id} has no off-hand swing packet."
        }
        transcript.record(BotEventType.ACTION_SENT, "swing ${hand.name.lowercase()}")
        sendPlayPacket(registry.play.swingServerbound) { writer ->
            if (!handlessSwing) writer.writeVarInt(hand.protocolId)
        }
        sendClientTickEnd()
    }

    /**
     * Same packet as placeBlock; only the transcript text differs.
     */
    override fun interactBlock(position: BlockPosition, face: BlockFace, hand: Hand) {
        transcript.record(BotEventType.ACTION_SENT, "interact_block $position $face ${hand.name.lowercase()}")
        sendUseItemOn(position, face, hand)
    }

    /**
     * Clears the target and arms a fresh latch before the click goes out, so later clicks wait for
     * this chest's update instead of acting on an earlier window.
     */
    override fun openChest(position: BlockPosition, face: BlockFace, hand: Hand) {
        transcript.record(BotEventType.ACTION_SENT, "open_chest $position $face ${hand.name.lowercase()}")
        activeContainerId = null
        activeContainerStateId = 0
        containerOpenLatch = CountDownLatch(1)
        sendUseItemOn(position, face, hand)
    }

    /**
     * Pickup-clicks the inventory slot first and then the chest slot; both numbers are slot
     * indexes in the open window, and each click waits for a ready container.
     */
    override fun placeItemInChest(chestSlot: Int, playerInventorySlot: Int) {
        requireContainerSlot(chestSlot, "Chest slot")
        requireContainerSlot(playerInventorySlot, "Player inventory slot")
        transcript.record(BotEventType.ACTION_SENT, "place_item_in_chest chestSlot=$chestSlot playerInventorySlot=$playerInventorySlot")
        sendContainerLeftClick(slot = playerInventorySlot)
        sendContainerLeftClick(slot = chestSlot)
    }

    /**
     * The same two clicks in reverse order: chest slot first, then the inventory slot.
     */
    override fun takeItemFromChest(chestSlot: Int, playerInventorySlot: Int) {
        requireContainerSlot(chestSlot, "Chest slot")
        requireContainerSlot(playerInventorySlot, "Player inventory slot")
        transcript.record(BotEventType.ACTION_SENT, "take_item_from_chest chestSlot=$chestSlot playerInventorySlot=$playerInventorySlot")
        sendContainerLeftClick(slot = chestSlot)
        sendContainerLeftClick(slot = playerInventorySlot)
    }

    override fun placeBlock(position: BlockPosition, face: BlockFace, hand: Hand) {
        transcript.record(BotEventType.ACTION_SENT, "place_block $position $face ${hand.name.lowercase()}")
        sendUseItemOn(position, face, hand)
    }

    override fun breakBlock(position: BlockPosition, face: BlockFace) {
        transcript.record(BotEventType.ACTION_SENT, "break_block $position $face")
        // Start and stop digging are sent back to back with no ticks between them.
        sendPlayerAction(ACTION_START_DESTROY_BLOCK, position, face)
        sendPlayerAction(ACTION_STOP_DESTROY_BLOCK, position, face)
    }

    /**
     * The cursor is fixed at the face centre (0.5, 0.5, 0.5) with two false flags. The face is
     * written as its enum ordinal, so BlockFace's order must match the protocol's direction ids.
     */
    private fun sendUseItemOn(position: BlockPosition, face: BlockFace, hand: Hand) {
        sendPlayPacket(registry.play.useItemOnServerbound) { writer ->
            writer.writeVarInt(hand.protocolId)
            writer.writePosition(position)
            writer.writeVarInt(face.ordinal)
            writer.writeFloat(0.5f)
            writer.writeFloat(0.5f)
            writer.writeFloat(0.5f)
            writer.writeBoolean(false)
            writer.writeBoolean(false)
            writer.writeVarInt(nextSequence())
        }
    }

    private fun sendPlayerAction(action: Int, position: BlockPosition, face: BlockFace) {
        sendPlayPacket(registry.play.playerActionServerbound) { writer ->
            writer.writeVarInt(action)
            writer.writePosition(position)
            // Here the face goes as a single byte, unlike the VarInt in sendUseItemOn.
            writer.writeByte(face.ordinal)
            writer.writeVarInt(nextSequence())
        }
    }

    private fun sendContainerLeftClick(slot: Int) {
        // Blocks until a container is ready; each click reuses the latest state id, sends pickup
        // mode with the left button, zero changed slots and an empty carried stack.
        val containerId = awaitActiveContainer()
        sendPlayPacket(registry.play.containerClickServerbound) { writer ->
            writer.writeVarInt(containerId)
            writer.writeVarInt(activeContainerStateId)
            writer.writeShort(slot)
            writer.writeByte(LEFT_MOUSE_BUTTON)
            writer.writeVarInt(CONTAINER_CLICK_PICKUP)
            writer.writeVarInt(0)
            writer.writeEmptyHashedStack()
        }
    }

    private fun awaitActiveContainer(): Int {
        // Throws if no container update released the latch within 2 seconds; otherwise it returns
        // the id that updateContainerState stored before releasing.
        if (!containerOpenLatch.await(CONTAINER_OPEN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS) && containerOpenLatch.count != 0L) {
            error("Bot does not have a ready chest/container menu.")
        }
        return activeContainerId ?: error("Bot does not have an open chest/container menu.")
    }

    override fun interactEntity(entityId: Int, hand: Hand, sneaking: Boolean) {
        transcript.record(BotEventType.ACTION_SENT, "interact_entity $entityId ${hand.name.lowercase()} sneaking=$sneaking")
        // From V26_1_1 the packet has no interact type: VarInt hand then a zero lpVec3 location
        // (one byte), against VarInt type then VarInt hand before it.
        sendPlayPacket(registry.play.interactServerbound) { writer ->
            writer.writeVarInt(entityId)
            // The field order differs from 26.1.1 onwards.
            if (version >= MinecraftVersion.V26_1_1) {
                writer.writeVarInt(hand.protocolId)
                writer.writeByte(ZERO_LP_VEC3)
            } else {
                writer.writeVarInt(INTERACT_TYPE_INTERACT)
                writer.writeVarInt(hand.protocolId)
            }
            writer.writeBoolean(sneaking)
        }
    }

    override fun attack(entityId: Int) {
        transcript.record(BotEventType.ACTION_SENT, "attack $entityId")
        registry.play.attackServerbound?.let { packetId ->
            sendPlayPacket(packetId) { writer -> writer.writeVarInt(entityId) }
        } ?: run {
            // Without a dedicated attack packet, attack through the interact packet.
            val sneaking = synchronized(movementLock) { (heldInputFlags and INPUT_SHIFT) != 0 }
            sendPlayPacket(registry.play.interactServerbound) { writer ->
                writer.writeVarInt(entityId)
                writer.writeVarInt(INTERACT_TYPE_ATTACK)
                writer.writeBoolean(sneaking)
            }
        }
        // A main-hand swing follows either path, which also sends a tick end.
        swing(Hand.MAIN)
    }

    override fun close() {
        disconnect("Closed")
    }

    private fun performOfflineLogin() {
        try {
            // Stores the server's kick reason so callers can read it after connect throws.
            OfflineLoginFlow(address, version, profile, locale).enterPlay(activeTransport)
        } catch (disconnect: ServerDisconnectException) {
            lastDisconnectReason = disconnect.reason
            throw disconnect
        }
    }

    private fun startReaderThread() {
        // Daemon, so an open connection does not keep the JVM alive. A read or handler failure
        // while still PLAY counts as a drop and records its message; a failure after a disconnect
        // has already changed the state is ignored, and either way the thread ends.
        thread(isDaemon = true, name = "testify-${profile.name}-reader") {
            while (state == BotState.PLAY) {
                val result = runCatching { handlePlayFrame(activeTransport.readFrame()) }
                result.onFailure { error ->
                    if (state == BotState.PLAY) {
                        lastDisconnectReason = DisconnectReason(error.message ?: "Connection closed")
                        state = BotState.DISCONNECTED
                        disconnectLatch.countDown()
                    }
                    return@thread
                }
            }
        }
    }

    private fun handlePlayFrame(frame: PacketFrame) {
        // Ids are matched in order and the first match wins; chat frames are tried as plain text
        // before the hex preview, and anything else is recorded by id only.
        when {
            frame.id == registry.play.keepAliveClientbound -> handlePlayKeepAlive(frame)
            frame.id == registry.play.loginClientbound -> handlePlayLogin(frame)
            frame.id == registry.play.pingClientbound -> handlePlayPing(frame)
            frame.id == registry.play.disconnectClientbound -> handlePlayDisconnect(frame)
            frame.id == registry.play.playerPositionClientbound -> handlePlayerPosition(frame)
            frame.id == registry.play.respawnClientbound -> handleRespawn(frame)
            frame.id == registry.play.levelChunkClientbound -> handleLevelChunk(frame)
            frame.id == registry.play.openScreenClientbound -> handleOpenScreen(frame)
            frame.id == registry.play.containerSetContentClientbound -> handleContainerSetContent(frame)
            frame.id == registry.play.containerSetSlotClientbound -> handleContainerSetSlot(frame)
            frame.id == registry.play.commandSuggestionsClientbound -> handleCommandSuggestions(frame)
            // The decode runs inside this guard, and when it returns false the next branch records
            // the raw bytes.
            isChatFrame(frame, registry.play) && recordChatIfPresent(frame) -> Unit
            isChatFrame(frame, registry.play) -> recordUnparsedChatFrame(frame)
            else -> transcript.record(BotEventType.PACKET_RECEIVED, "packet ${frame.id}", frame.id)
        }
    }

    private fun announcePlayerLoaded() {
        // Sent with an empty payload after login, and after a respawn once the bot's chunk has
        // arrived.
        sendPlayPacket(registry.play.playerLoadedServerbound) {}
    }

    private fun requirePlayLogin() {
        // Waits up to 30 seconds for the reader thread to handle the play login packet.
        check(awaitConnected(DEFAULT_CONNECTED_TIMEOUT)) {
            "Bot did not receive the play login packet within $DEFAULT_CONNECTED_TIMEOUT."
        }
    }

    private fun handlePlayLogin(frame: PacketFrame) {
        // Only the leading int is read. The event is recorded before the countdown, so it is
        // already in the transcript when awaitConnected returns.
        playerEntityId = frame.reader().readInt()
        transcript.record(BotEventType.CONNECTED, "Connected to $address as ${profile.name}.", frame.id)
        connectedLatch.countDown()
    }

    private fun handlePlayKeepAlive(frame: PacketFrame) {
        val keepAliveId = frame.reader().readLong()
        // Echoes the id straight back through the transport, skipping sendPlayPacket's state check
        // and the transcript.
        activeTransport.writeFrame(registry.play.keepAliveServerbound) {
            writeLong(keepAliveId)
        }
    }

    private fun handlePlayPing(frame: PacketFrame) {
        // Only recorded; no reply is written.
        val pingId = frame.reader().readInt()
        transcript.record(BotEventType.PACKET_RECEIVED, "ping $pingId", frame.id)
    }

    private fun handlePlayDisconnect(frame: PacketFrame) {
        // Same cleanup as disconnect but with the parsed server reason; because the state changes
        // first, the reader loop exits at its next check instead of recording a second reason.
        lastDisconnectReason = DisconnectParser.parse(frame.data)
        transcript.record(BotEventType.DISCONNECTED, lastDisconnectReason?.message.orEmpty(), frame.id)
        state = BotState.DISCONNECTED
        closeSocket()
        disconnectLatch.countDown()
    }

    private fun handleOpenScreen(frame: PacketFrame) {
        val reader = frame.reader()
        // Only the id and menu type are read. This sets the target but does not release the latch;
        // a content or slot update has to follow.
        val containerId = reader.readVarInt()
        val menuType = reader.readVarInt()
        activeContainerId = containerId
        activeContainerStateId = 0
        transcript.record(BotEventType.PACKET_RECEIVED, "open_screen containerId=$containerId menuType=$menuType", frame.id)
    }

    private fun handleContainerSetContent(frame: PacketFrame) {
        val reader = frame.reader()
        // Content updates carry the container id as a VarInt.
        val containerId = reader.readVarInt()
        val stateId = reader.readVarInt()
        updateContainerState(containerId, stateId)
        transcript.record(BotEventType.PACKET_RECEIVED, "container_content containerId=$containerId stateId=$stateId", frame.id)
    }

    private fun handleContainerSetSlot(frame: PacketFrame) {
        val reader = frame.reader()
        // Slot updates carry the id as a single signed byte.
        val containerId = reader.readByte().toInt()
        val stateId = reader.readVarInt()
        updateContainerState(containerId, stateId)
        transcript.record(BotEventType.PACKET_RECEIVED, "container_slot containerId=$containerId stateId=$stateId", frame.id)
    }

    private fun handleCommandSuggestions(frame: PacketFrame) {
        val reader = frame.reader()
        val transactionId = reader.readVarInt()
        // The start and length of the replaced range are read only to advance the reader.
        reader.readVarInt() // start
        reader.readVarInt() // length
        val matches = List(reader.readVarInt()) {
            val suggestion = reader.readString()
            // A tooltip tag is consumed when present so the next string lines up.
            if (reader.readBoolean()) reader.readBinaryTag() // optional tooltip
            suggestion
        }
        transcript.record(BotEventType.PACKET_RECEIVED, "command_suggestions id=$transactionId matches=$matches", frame.id)
        // Completes only a still-waiting request, so a reply for an unknown or expired id is just
        // recorded.
        pendingSuggestions[transactionId]?.complete(matches)
    }

    private fun updateContainerState(containerId: Int, stateId: Int) {
        // Accepts updates for the active id, or for any id above 0 when none is set, so id 0 never
        // becomes the target by itself. Example: after openChest, an update for container 3 with
        // state 7 sets id 3, state 7 and releases the latch; a later update for id 0 is ignored.
        if (activeContainerId == containerId || (activeContainerId == null && containerId > PLAYER_INVENTORY_CONTAINER_ID)) {
            activeContainerId = containerId
            activeContainerStateId = stateId
            containerOpenLatch.countDown()
        }
    }

    private fun handlePlayerPosition(frame: PacketFrame) {
        val reader = frame.reader()
        val teleportId = reader.readVarInt()
        val x = reader.readDouble()
        val y = reader.readDouble()
        val z = reader.readDouble()
        // Three doubles between the position and rotation are read and discarded.
        reader.readDouble()
        reader.readDouble()
        reader.readDouble()
        val yaw = reader.readFloat()
        val pitch = reader.readFloat()
        val flags = reader.readInt()
        // Each axis is resolved against the current location using the flag bits, under the lock
        // so a concurrent move is not lost.
        val next = synchronized(movementLock) {
            currentLocation.copy(
                x = resolveTeleportCoordinate(currentLocation.x, x, flags, RELATIVE_X),
                y = resolveTeleportCoordinate(currentLocation.y, y, flags, RELATIVE_Y),
                z = resolveTeleportCoordinate(currentLocation.z, z, flags, RELATIVE_Z),
                yaw = resolveTeleportRotation(currentLocation.yaw, yaw, flags, RELATIVE_YAW),
                pitch = resolveTeleportRotation(currentLocation.pitch, pitch, flags, RELATIVE_PITCH),
            ).also { currentLocation = it }
        }
        transcript.record(BotEventType.PACKET_RECEIVED, "position_sync teleportId=$teleportId flags=$flags location=$next", frame.id)
        // Written straight to the transport; from V26_3 the reply also echoes the resolved
        // position and rotation.
        activeTransport.writeFrame(registry.play.acceptTeleportationServerbound) {
            writeVarInt(teleportId)
            if (version >= MinecraftVersion.V26_3) {
                writeDouble(next.x)
                writeDouble(next.y)
                writeDouble(next.z)
                writeFloat(next.yaw)
                writeFloat(next.pitch)
            }
        }
        sendClientTickEnd()
        transcript.record(BotEventType.MOVEMENT_SENT, "accept_teleportation id=$teleportId location=$next", registry.play.acceptTeleportationServerbound)
        // The first position sync after a respawn starts the chunk wait, and the check runs at
        // once in case the chunk already arrived.
        if (awaitingRespawnPosition) {
            awaitingRespawnPosition = false
            awaitingRespawnChunk = true
            announceLoadedOnceChunkArrived()
        }
    }

    private fun handleLevelChunk(frame: PacketFrame) {
        transcript.record(BotEventType.PACKET_RECEIVED, "packet ${frame.id}", frame.id)
        // Chunks are only collected while a respawn is pending; the first two ints are read as the
        // chunk x and z.
        if (awaitingRespawnPosition || awaitingRespawnChunk) {
            val reader = frame.reader()
            respawnChunks += reader.readInt() to reader.readInt()
            announceLoadedOnceChunkArrived()
        }
    }

    private fun announceLoadedOnceChunkArrived() {
        val here = currentLocation
        // Block coordinates are floored after dividing by 16. Example: x = -0.5 and z = 33.2 give
        // chunk (-1, 2); if that pair is in the set, one player-loaded packet goes out and the set
        // is cleared.
        val chunk = floor(here.x / CHUNK_SIZE).toInt() to floor(here.z / CHUNK_SIZE).toInt()
        if (awaitingRespawnChunk && chunk in respawnChunks) {
            awaitingRespawnChunk = false
            respawnChunks.clear()
            announcePlayerLoaded()
            transcript.record(BotEventType.ACTION_SENT, "player_loaded", registry.play.playerLoadedServerbound)
        }
    }

    private fun handleRespawn(frame: PacketFrame) {
        val reader = frame.reader()
        // The leading VarInt is skipped; only the dimension name is kept, for the transcript.
        reader.readVarInt()
        val dimension = reader.readString()
        awaitingRespawnPosition = true
        awaitingRespawnChunk = false
        // Dropping earlier chunks means only chunks sent after this respawn count.
        respawnChunks.clear()
        transcript.record(BotEventType.PACKET_RECEIVED, "respawn dimension=$dimension", frame.id)
    }

    private fun recordChatIfPresent(frame: PacketFrame): Boolean {
        // Returns false when the payload does not decode to text, letting handlePlayFrame fall
        // through to the hex preview.
        val message = TextComponentDecoder.toPlainText(frame.data) ?: return false
        transcript.record(BotEventType.CHAT_RECEIVED, message, frame.id)
        return true
    }

    private fun recordUnparsedChatFrame(frame: PacketFrame) {
        // Keeps at most the first 96 bytes as two-digit lowercase hex; toUByte avoids a minus
        // sign, so byte -1 prints as ff.
        val preview = frame.data.take(CHAT_PREVIEW_BYTES).joinToString(" ") {
            it.toUByte().toString(HEX_RADIX).padStart(HEX_BYTE_WIDTH, '0')
        }
        transcript.record(
            BotEventType.PACKET_RECEIVED,
            "chat packet ${frame.id} bytes=$preview",
            frame.id,
        )
    }

    private fun moveFacing(forwardTicks: Int = 0, strafeTicks: Int = 0) {
        require(forwardTicks != 0 || strafeTicks != 0) { "Movement ticks cannot all be zero." }
        // Ticks become blocks at 0.215 each. Forward is (-sin yaw, cos yaw) and right strafe is
        // (-cos yaw, -sin yaw). Example: yaw 0 with 4 forward ticks gives an x/z delta of (0, 0.86);
        // yaw 90 gives (-0.86, 0).
        val yawRadians = Math.toRadians(currentLocation.yaw.toDouble())
        val forwardBlocks = forwardTicks * MOVEMENT_PER_TICK
        val strafeBlocks = strafeTicks * MOVEMENT_PER_TICK
        val forwardX = -sin(yawRadians)
        val forwardZ = cos(yawRadians)
        val strafeX = -cos(yawRadians)
        val strafeZ = -sin(yawRadians)
        move(
            xDelta = forwardX * forwardBlocks + strafeX * strafeBlocks,
            zDelta = forwardZ * forwardBlocks + strafeZ * strafeBlocks,
            inputFlags = movementInputFlags(forwardTicks, strafeTicks),
        )
    }

    private fun move(
        xDelta: Double = 0.0,
        yDelta: Double = 0.0,
        zDelta: Double = 0.0,
        onGround: Boolean = true,
        inputFlags: Int = INPUT_NONE,
    ) {
        // The whole offset is applied in one step, so a 20-tick walk is one position packet, not
        // twenty; read and write share one lock section.
        val next = synchronized(movementLock) {
            currentLocation.copy(
                x = currentLocation.x + xDelta,
                y = currentLocation.y + yDelta,
                z = currentLocation.z + zDelta,
                onGround = onGround,
            ).also { currentLocation = it }
        }
        moveTo(next, inputFlags)
    }

    private fun moveTo(next: BotLocation, inputFlags: Int = INPUT_NONE) {
        // Packet order: an optional input press and tick end, the position and a tick end, then an
        // optional input release and tick end. The location is stored before sending, so a failed
        // send still leaves it updated.
        synchronized(movementLock) { currentLocation = next }
        transcript.record(BotEventType.MOVEMENT_SENT, "move location=$next")
        if (inputFlags != INPUT_NONE) {
            sendPlayerInput(inputFlags)
            sendClientTickEnd()
        }
        sendPlayPacket(registry.play.playerPositionServerbound) { writer ->
            writer.writeDouble(next.x)
            writer.writeDouble(next.y)
            writer.writeDouble(next.z)
            writer.writeMovementFlags(next.onGround)
        }
        sendClientTickEnd()
        if (inputFlags != INPUT_NONE) {
            sendPlayerInput(INPUT_NONE)
            sendClientTickEnd()
        }
    }

    private fun sendPlayerInput(flags: Int) {
        val held = synchronized(movementLock) { heldInputFlags }
        sendPlayPacket(registry.play.playerInputServerbound) { writer ->
            writer.writeByte(held or flags)
        }
    }

    private fun sendClientTickEnd() {
        // Empty payload; moves, looks and swings end each packet group with one.
        sendPlayPacket(registry.play.clientTickEndServerbound) {}
    }

    private fun sendPlayPacket(packetId: Int, block: (PacketWriter) -> Unit) {
        // Gate for caller-side sends: outside PLAY it throws IllegalStateException instead of
        // writing.
        check(state == BotState.PLAY) { "Bot is not connected to play state." }
        activeTransport.writeFrame(packetId, block)
    }

    private fun refreshPlayersFromStatus() {
        // A missing status or sample leaves the list empty.
        val sample = latestStatus?.players?.sample.orEmpty()
        players.clear()
        players += sample
    }

    private fun closeSocket() {
        // Close errors are swallowed so cleanup inside catch blocks and handlers does not throw;
        // the fields are cleared either way.
        runCatching { socket?.close() }
        socket = null
        transport = null
    }

    /**
     * Post-increment returns the current value, so the first packet carries 1.
     */
    private fun nextSequence(): Int = sequence++

    private enum class BotState {
        DISCONNECTED,
        CONNECTING,
        PLAY,
    }

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 5_000
        const val READ_TIMEOUT_MILLIS = 5_000
        /**
         * The longest time connect waits for the play login packet.
         */
        val DEFAULT_CONNECTED_TIMEOUT: Duration = Duration.ofSeconds(30)
        const val MAX_CHAT_LENGTH = 256
        /**
         * Upper bound on the bytes shown in an unparsed chat preview.
         */
        const val CHAT_PREVIEW_BYTES = 96
        const val HEX_RADIX = 16
        const val HEX_BYTE_WIDTH = 2
        /**
         * Blocks per chunk side, used to map the bot's position to a chunk.
         */
        const val CHUNK_SIZE = 16.0
        /**
         * Blocks covered per movement tick by moveFacing.
         */
        const val MOVEMENT_PER_TICK = 0.215
        /**
         * Height of the single upward step sent by jump.
         */
        const val JUMP_DELTA = 0.42
        /**
         * Masks passed with the position sync's flags when resolving x, y, z, yaw and pitch.
         */
        const val RELATIVE_X = 0x01
        const val RELATIVE_Y = 0x02
        const val RELATIVE_Z = 0x04
        const val RELATIVE_YAW = 0x08
        const val RELATIVE_PITCH = 0x10
        /**
         * Interact-type ids, written as a VarInt only where the interact packet still has a type
         * field.
         */
        const val INTERACT_TYPE_INTERACT = 0
        const val INTERACT_TYPE_ATTACK = 1
        const val MAX_LOCALE_LENGTH = 16
        const val ZERO_LP_VEC3 = 0
        /**
         * Player-action ids sent by breakBlock for starting and finishing a dig.
         */
        const val ACTION_START_DESTROY_BLOCK = 0
        const val ACTION_STOP_DESTROY_BLOCK = 2
        const val LEFT_MOUSE_BUTTON = 0
        const val CONTAINER_CLICK_PICKUP = 0
        /**
         * How long a container click waits for a container update.
         */
        const val CONTAINER_OPEN_TIMEOUT_MILLIS = 2_000L
        const val PLAYER_INVENTORY_CONTAINER_ID = 0
        /**
         * Inclusive range of nine hotbar slots.
         */
        val HOTBAR_RANGE = 0..8
    }
}
