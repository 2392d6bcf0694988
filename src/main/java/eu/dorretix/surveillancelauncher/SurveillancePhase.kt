/*
 * A two-value enum, STARTUP then MAIN, with no fields or methods.
 */
package eu.dorretix.surveillancelauncher

internal enum class SurveillancePhase {
    STARTUP,
    MAIN
}
