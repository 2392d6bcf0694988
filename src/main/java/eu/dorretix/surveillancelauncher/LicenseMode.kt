/*
 * Licence states that LicenseManager derives from trial time and the full flag.
 */
package eu.dorretix.surveillancelauncher

enum class LicenseMode {
    TRIAL_ACTIVE,
    TRIAL_EXPIRED,
    FULL,
}
