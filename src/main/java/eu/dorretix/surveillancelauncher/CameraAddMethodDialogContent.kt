package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Dialog body offering the ways to add a camera. */
internal fun CameraAddMethodDialogContent(
  onProfileSelected: () -> Unit,
  profileFocusRequester: FocusRequester,
  onIpSearchSelected: () -> Unit,
  onReolinkUidSelected: () -> Unit,
  onDismiss: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
  Text(
    text = stringResource(R.string.camera_add_method_title),
    color = Color.White,
    style = MaterialTheme.typography.headlineSmall,
  )
  FocusedTextButton(
    text = stringResource(R.string.camera_add_profile_action),
    onClick = onProfileSelected,
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 20.dp),
    focusRequester = profileFocusRequester,
  )
  FocusedTextButton(
    text = stringResource(R.string.camera_add_ip_search_action),
    onClick = onIpSearchSelected,
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 12.dp),
  )
  FocusedTextButton(
    text = stringResource(R.string.camera_add_reolink_uid_action),
    onClick = onReolinkUidSelected,
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 12.dp),
  )
  FocusedTextButton(
    text = stringResource(R.string.action_cancel),
    onClick = onDismiss,
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 18.dp),
  )
}
