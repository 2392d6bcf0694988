package eu.dorretix.surveillancelauncher

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack

/**
 * The whole UI: the startup phase with its checks, then the main phase.
 */
@Composable
fun SurveillanceApp(homeRequestToken: Int, isHomeLaunch: Boolean) {
    val context = LocalContext.current
    val phase = remember { mutableStateOf(SurveillancePhase.STARTUP) }
    val startupSelection = remember {
        mutableStateOf(SurveillancePreferences.readStartupSelection(context.applicationContext))
    }
    val startupServerFailure = remember { mutableStateOf<ServerFailureReason?>(null) }
    // MainActivity marks a HOME launch as not one after an unclean exit: that startup shows the
    // recovery notice.
    val recoveryMessage = remember {
        val intent = (context as? Activity)?.intent
        val homeIntent = intent?.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_HOME)
        if (homeIntent && !isHomeLaunch) context.getString(R.string.crash_recovery_message) else null
    }

    Box(modifier = Modifier.fillMaxSize().background(IMBlack)) {
        when (phase.value) {
            SurveillancePhase.STARTUP -> StartupScreen(
                onStartupFinished = { selection, serverFailureReason, _ ->
                    startupSelection.value = selection
                    startupServerFailure.value = serverFailureReason
                    phase.value = SurveillancePhase.MAIN
                },
                recoveryMessage = recoveryMessage
            )
            SurveillancePhase.MAIN -> Unit
        }
        startupServerFailure.value?.let { reason ->
            if (phase.value == SurveillancePhase.MAIN) {
                ServerErrorOverlay(
                    message = serverFailureMessage(context, reason),
                    onExpired = { startupServerFailure.value = null }
                )
            }
        }
    }
}
