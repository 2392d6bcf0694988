/*
 * IOException raised when installing an update requires a permission first.
 */
package eu.dorretix.surveillancelauncher

import java.io.IOException

internal class AppUpdateInstallPermissionRequiredException(
    message: String
) : IOException(message)
