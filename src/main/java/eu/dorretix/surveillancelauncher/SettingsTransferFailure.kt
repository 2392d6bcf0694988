/*
 * Lists failure kinds for settings transfer, covering file access, parsing, validation and
 * decryption.
 */
package eu.dorretix.surveillancelauncher

enum class SettingsTransferFailure {
    FILE_UNAVAILABLE,
    READ_FAILED,
    WRITE_FAILED,
    INVALID_JSON,
    INVALID_FORMAT,
    INVALID_GRID,
    INVALID_CAMERA,
    DECRYPTION_FAILED
}
