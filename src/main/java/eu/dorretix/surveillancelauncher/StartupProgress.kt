/*
 * Immutable snapshot of a startup stage: status text, percentage and warnings.
 */
package eu.dorretix.surveillancelauncher

data class StartupProgress(
    val status: String,
    val percent: Int,
    val warnings: List<String> = emptyList()
)
