/*
 * Mode reported by the server; only FULL changes the stored state.
 */
package eu.dorretix.surveillancelauncher

enum class LicenseServerMode {
    TRIAL,
    FULL,
}
