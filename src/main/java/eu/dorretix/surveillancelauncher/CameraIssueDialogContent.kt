/*
 * Returns a column-body lambda for a camera stream dialog, so the caller supplies the ColumnScope
 * and container. The `partial` flag picks the warning or problem title, and when set it also hides
 * the problem message and the repair button. Both stream status lines are shown in either case.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Dialog body describing a camera's stream state; the repair action is offered only for full problems. */
internal fun CameraIssueDialogContent(
  partial: Boolean,
  camera: ConnectedCamera,
  result: CameraValidationResult,
  onDismiss: () -> Unit,
  onRepair: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
  Text(
    text = stringResource(
      if (partial) R.string.camera_warning_dialog_title else R.string.camera_problem_dialog_title,
    ),
    color = Color.White,
    style = MaterialTheme.typography.headlineSmall,
  )
  Text(
    text = camera.name,
    modifier = Modifier.padding(top = 10.dp),
    color = Color.White,
    style = MaterialTheme.typography.titleMedium,
  )
  StreamStatusLine(
    label = stringResource(R.string.camera_mainstream),
    available = result.mainStreamAvailable,
  )
  StreamStatusLine(
    label = stringResource(R.string.camera_substream),
    available = result.subStreamAvailable,
  )
  if (!partial) {
    // The message resource comes from problemMessage applied to result.problem, so this text
    // exists only when the dialog reports a full problem.
    Text(
      text = stringResource(problemMessage(result.problem)),
      modifier = Modifier.padding(top = 14.dp),
      color = Color(0xFFD2D5DA),
      style = MaterialTheme.typography.bodyMedium,
    )
  }
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 22.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // With weight(1f) on both buttons, Close and Repair split the row evenly, and when Repair is
    // absent Close alone fills the whole row.
    FocusedTextButton(
      text = stringResource(R.string.action_close),
      onClick = onDismiss,
      modifier = Modifier.weight(1f),
    )
    // This repeats the partial check used for the message, so both must change together.
    if (!partial) {
      FocusedTextButton(
        text = stringResource(R.string.camera_repair_action),
        onClick = onRepair,
        modifier = Modifier.weight(1f),
      )
    }
  }
}
