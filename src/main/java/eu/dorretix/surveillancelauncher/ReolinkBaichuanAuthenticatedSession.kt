/*
 * Pairs a mapped P2P session with its AES key and issues 32-bit send sequence numbers under a
 * lock; close zeroes the key, then closes the session.
 */
package eu.dorretix.surveillancelauncher

class ReolinkBaichuanAuthenticatedSession(
    internal val mappedSession: ReolinkP2pMappedSession,
    internal val aesKey: ByteArray,
    initialSendSequence: Long
) : AutoCloseable {
    private var nextSendSequence = initialSendSequence and 0xFFFF_FFFFL

    internal fun takeNextSendSequence(): Long = synchronized(this) {
        val sequence = nextSendSequence
        // Wraps at 32 bits: after 0xFFFFFFFF the next number is 0.
        nextSendSequence = (nextSendSequence + 1) and 0xFFFF_FFFFL
        return@synchronized sequence
    }

    override fun close() {
        aesKey.fill(0)
        mappedSession.close()
    }
}
