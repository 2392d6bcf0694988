/*
 * Keeps the UDP socket and peer address of a mapped connection together with its info, and closing
 * the session closes the socket.
 */
package eu.dorretix.surveillancelauncher

import java.net.DatagramSocket
import java.net.InetSocketAddress

class ReolinkP2pMappedSession internal constructor(
    internal val socket: DatagramSocket,
    val info: ReolinkP2pMappedInfo,
    internal val peerAddress: InetSocketAddress
) : AutoCloseable {
    override fun close() {
        socket.close()
    }
}
