package lol.simeon.testify.core.model

/**
 * The game versions the bots speak, oldest first, so versions compare by release order.
 */
enum class MinecraftVersion(val id: String, val protocol: Int) {
    V1_21_11("1.21.11", 774),
    V26_1_1("26.1.1", 775),
    V26_3("26.3", 777),
}
