package eu.dorretix.surveillancelauncher

/**
 * File-private; packageName and activityName together name one Android activity component.
 */
private data class ExternalMediaApp(
    val packageName: String,
    val activityName: String,
    val label: String
)
