/*
 * Lists the network kinds a snapshot can report, including none.
 */
package eu.dorretix.surveillancelauncher

internal enum class SystemNetworkType {
    WIFI,
    ETHERNET,
    OTHER,
    NONE
}
