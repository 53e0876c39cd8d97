package lol.simeon.testify.core.model

/**
 * Whole-block coordinates in the world.
 */
data class BlockPosition(val x: Int, val y: Int, val z: Int)
