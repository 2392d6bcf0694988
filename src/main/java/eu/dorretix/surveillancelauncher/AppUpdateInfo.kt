/*
 * Details of an available update: its version code and file URL.
 */
package eu.dorretix.surveillancelauncher

internal data class AppUpdateInfo(
    val versionCode: Int,
    val fileUrl: String
)
