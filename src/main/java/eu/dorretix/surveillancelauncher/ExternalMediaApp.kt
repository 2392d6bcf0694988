package eu.dorretix.surveillancelauncher

/**
 * packageName and activityName together name one Android activity component.
 */
internal data class ExternalMediaApp(
    val packageName: String,
    val activityName: String,
    val label: String
)
