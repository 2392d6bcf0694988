package eu.dorretix.surveillancelauncher

/**
 * Build constants that the Android Gradle plugin would generate; this Maven build holds them here.
 */
object BuildConfig {
    const val DEBUG = false
}
