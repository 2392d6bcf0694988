package eu.dorretix.surveillancelauncher

/**
 * A UDP endpoint named in a P2P reply (an `<ip>` and a `<port>` inside a block such as reg, relay,
 * dmap or dev). The parsers only build it for a non-blank host and a port in 1..65535.
 */
data class ReolinkP2pEndpoint(
    val host: String,
    val port: Int
)
