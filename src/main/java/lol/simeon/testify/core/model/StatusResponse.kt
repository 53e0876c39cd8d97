package lol.simeon.testify.core.model

/**
 * What a server answers to a status request: its version, player counts with an optional sample,
 * and its description as plain text.
 */
data class StatusResponse(
    val version: Version,
    val players: Players?,
    val description: String,
) {
    /**
     * The server's version name and protocol number.
     */
    data class Version(val name: String, val protocol: Int)

    /**
     * Online and maximum player counts and the sample the server chose to show.
     */
    data class Players(val online: Int, val max: Int, val sample: List<PlayerInfo>)
}
