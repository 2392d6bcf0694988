/*
 * Update server reply, holding a version code and a file URL.
 */
package eu.dorretix.surveillancelauncher

internal data class AppUpdateServerResponse(
    val versionCode: Int,
    val fileUrl: String
)
