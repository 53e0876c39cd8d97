package lol.simeon.testify.core.model

/**
 * The side of a block that an action aims at; the ordinal is the protocol's direction id.
 */
enum class BlockFace {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST,
}
