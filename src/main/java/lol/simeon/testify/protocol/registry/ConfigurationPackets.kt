package lol.simeon.testify.protocol.registry

import lol.simeon.testify.core.model.MinecraftVersion

/**
 * Configuration-state ids that differ between versions.
 */
object ConfigurationPackets {
    fun selectKnownPacksClientbound(version: MinecraftVersion): Int =
        if (version >= MinecraftVersion.V26_3) 0x0f else 0x0e
}
