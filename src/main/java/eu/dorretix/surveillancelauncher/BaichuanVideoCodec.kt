/*
 * Video codecs that are distinguished for Baichuan streams: H.264 or H.265.
 */
package eu.dorretix.surveillancelauncher

internal enum class BaichuanVideoCodec { H264, H265 }
