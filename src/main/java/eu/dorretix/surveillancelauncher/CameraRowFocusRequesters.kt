/*
 * Holds one focus requester each for a camera row's edit, delete and move controls.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.ui.focus.FocusRequester

internal class CameraRowFocusRequesters {
    val edit = FocusRequester()
    val delete = FocusRequester()
    val move = FocusRequester()
}
