/*
 * Declares a file-private interval of 1,000 milliseconds for Reolink activity.
 */
package eu.dorretix.surveillancelauncher

private const val REOLINK_ACTIVITY_INTERVAL_MS = 1_000L
