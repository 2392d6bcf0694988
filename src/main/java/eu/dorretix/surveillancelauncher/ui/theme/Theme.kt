/*
 * Builds one dark Material 3 colour scheme from the app's colours and wraps composable content in
 * MaterialTheme with it.
 */
package eu.dorretix.surveillancelauncher.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Red is primary, the brighter red is both secondary and error, over a black background and
 * near-black surfaces; every on-colour is white.
 */
private val SurveillanceColorScheme = darkColorScheme(
    primary = IMRed,
    onPrimary = IMWhite,
    secondary = IMRedActive,
    onSecondary = IMWhite,
    background = IMBlack,
    onBackground = IMWhite,
    surface = IMNearBlack,
    onSurface = IMWhite,
    error = IMRedActive,
    onError = IMWhite
)

/**
 * Dark theme of the whole app: red accents on black.
 */
@Composable
fun IMSecuritySurveillanceTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = SurveillanceColorScheme, content = content)
}
