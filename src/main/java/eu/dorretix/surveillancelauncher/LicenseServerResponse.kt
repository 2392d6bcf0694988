/*
 * Server reply about this app; blank price or pay-until values are ignored.
 */
package eu.dorretix.surveillancelauncher

data class LicenseServerResponse(
    val appExists: Boolean,
    val mode: LicenseServerMode,
    val fullVersionPrice: String? = null,
    val payUntil: String? = null,
)
