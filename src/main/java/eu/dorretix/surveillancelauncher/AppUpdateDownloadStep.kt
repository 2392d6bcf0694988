/*
 * Steps of an app update download, from preparing to preparing installation.
 */
package eu.dorretix.surveillancelauncher

internal enum class AppUpdateDownloadStep {
    PREPARING,
    DOWNLOADING,
    VERIFYING,
    PREPARING_INSTALLATION
}
