package lol.simeon.testify.core.model

/**
 * The hand that uses an item, swings or interacts.
 */
enum class Hand {
    MAIN,
    OFF,
}
