/*
 * Gathers stream profiles under one key, with a name for display.
 */
package eu.dorretix.surveillancelauncher

internal data class IpProfileGroup(
    val key: String,
    val displayName: String,
    val profiles: List<IpOnvifProfileStream>
)
