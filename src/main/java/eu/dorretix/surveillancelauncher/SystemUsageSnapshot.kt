/*
 * Pairs CPU and RAM usage percentages, both defaulting to zero.
 */
package eu.dorretix.surveillancelauncher

internal data class SystemUsageSnapshot(
    val cpuPercent: Double = 0.0,
    val ramPercent: Double = 0.0
)
