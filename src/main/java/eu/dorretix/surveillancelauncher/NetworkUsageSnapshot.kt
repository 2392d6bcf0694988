/*
 * Holds a bandwidth figure in megabits per second: usedMbps defaults to zero, and availableMbps is
 * optional and defaults to null.
 */
package eu.dorretix.surveillancelauncher

internal data class NetworkUsageSnapshot(
    val usedMbps: Double = 0.0,
    val availableMbps: Double? = null
)
