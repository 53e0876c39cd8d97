package lol.simeon.testify.core.model

/**
 * A bot's position, rotation in degrees and ground contact; the origin facing south by default.
 */
data class BotLocation(
    val x: Double = 0.0,
    val y: Double = 0.0,
    val z: Double = 0.0,
    val yaw: Float = 0.0f,
    val pitch: Float = 0.0f,
    val onGround: Boolean = true,
)
