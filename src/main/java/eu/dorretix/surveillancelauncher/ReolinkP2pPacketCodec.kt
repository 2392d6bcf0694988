/*
 * Wraps plain payload bytes into discovery packets and unwraps them again. On encoding, the
 * payload is XORed word by word with keyWords plus the transmission ID, a CRC is computed over the
 * transformed bytes, and a little-endian header of five ints is put in front. Decoding checks the
 * slice bounds and the magic, then reads the payload length and transmission ID. It runs the same
 * transformPayload again, which restores the original bytes because XOR with the same keyword
 * cancels itself. The object holds no mutable state.
 */
package eu.dorretix.surveillancelauncher

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Hüllt P2P-Klartext-XML in das Discovery-Paketformat ein: 20-Byte-Header
 * (Magic, Länge, Marker, Transmission-ID, CRC32, little-endian) gefolgt von
 * wortweise XOR-transformierten Nutzdaten.
 */
object ReolinkP2pPacketCodec {
    private const val DISCOVERY_MAGIC = 713543482
    private const val DISCOVERY_HEADER_BYTES = 20
    private const val PROTOCOL_MARKER = 1

    // Acht 32-Bit-XOR-Schlüsselwörter, zyklisch pro Datenwort verwendet.
    private val keyWords = intArrayOf(
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
    )

    /**
     * The length field counts only payload bytes, not the 20 header bytes, so a 37-byte payload
     * yields a 57-byte packet.
     */
    fun encodeDiscovery(plainPayload: ByteArray, transmissionId: Int): ByteArray {
        val encrypted = transformPayload(plainPayload, transmissionId)
        val checksum = crc32(encrypted)
        return ByteBuffer.allocate(encrypted.size + DISCOVERY_HEADER_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(DISCOVERY_MAGIC)
            .putInt(encrypted.size)
            .putInt(PROTOCOL_MARKER)
            .putInt(transmissionId)
            .putInt(checksum)
            .put(encrypted)
            .array()
    }

    fun decodeDiscovery(data: ByteArray, offset: Int, length: Int): ByteArray? {
        // Rejects a negative offset, a slice shorter than the header, and a slice running past the
        // end of the array.
        if (offset < 0 || length < DISCOVERY_HEADER_BYTES || offset + length > data.size) return null
        val buffer = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN)

        if (buffer.int != DISCOVERY_MAGIC) return null
        val payloadLength = buffer.int
        buffer.int // Protokoll-Marker: wird nicht weiter benötigt.
        val transmissionId = buffer.int
        buffer.int // Prüfsumme: wird nicht ausgewertet.
        // An empty or oversized length yields null, and bytes after payloadLength inside the slice
        // are ignored.
        if (payloadLength <= 0 || payloadLength > length - DISCOVERY_HEADER_BYTES) return null

        val encrypted = ByteArray(payloadLength)
        buffer.get(encrypted)
        crc32(encrypted)
        return transformPayload(encrypted, transmissionId)
    }

    private fun transformPayload(input: ByteArray, transmissionId: Int): ByteArray {
        // Rounds up to whole 32-bit words: 5 input bytes become 8 and 0 stays 0, in which case the
        // loop never runs.
        val paddedLength = ((input.size + 3) / 4) * 4
        val padded = ByteArray(paddedLength)
        input.copyInto(padded)
        val src = ByteBuffer.wrap(padded).order(ByteOrder.LITTLE_ENDIAN)
        val out = ByteBuffer.allocate(paddedLength).order(ByteOrder.LITTLE_ENDIAN)
        var wordIndex = 0

        while (src.remaining() >= 4) {
            // The mask 7 cycles through the eight key words, and the addition wraps silently on
            // Int overflow.
            val keyword = keyWords[wordIndex and 7] + transmissionId
            out.putInt(src.int xor keyword)
            wordIndex++
        }

        // Drops the padding bytes, so the output is exactly as long as the input.
        return out.array().copyOf(input.size)
    }

    /**
     * Reflected CRC-32 polynomial, but it starts from 0 and has no final inversion, so its results
     * differ from java.util.zip.CRC32.
     */
    private fun crc32(data: ByteArray): Int {
        var crc = 0
        data.forEach { byte ->
            crc = crc xor (byte.toInt() and 0xff)
            repeat(8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0xedb88320.toInt() else crc ushr 1
            }
        }
        return crc
    }
}
