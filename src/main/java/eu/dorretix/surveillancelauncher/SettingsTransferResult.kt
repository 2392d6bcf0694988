/*
 * A settings transfer ends as either a Success with optional details or a Failure carrying its
 * reason.
 */
package eu.dorretix.surveillancelauncher

sealed class SettingsTransferResult {
    /**
     * Every field has a default, so a bare Success reports no file and zero imported cameras.
     */
    data class Success(
        val fileName: String? = null,
        val storageLocation: String? = null,
        val importedCameraCount: Int = 0
    ) : SettingsTransferResult()

    data class Failure(val reason: SettingsTransferFailure) : SettingsTransferResult()
}
