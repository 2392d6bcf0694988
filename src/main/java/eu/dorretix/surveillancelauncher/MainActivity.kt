/*
 * Hosts the app's Compose UI as a full-screen activity that can also be started as a home screen.
 * Before super.onCreate it applies the app language, installs crash recovery and reads a one-time
 * startup flag. The UI is told it is a home launch only when the starting intent is a HOME intent
 * and that flag is false. Later HOME intents increment homeRequestToken instead of recreating the
 * activity. A clean exit is recorded only when the activity is really finishing.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import eu.dorretix.surveillancelauncher.ui.theme.IMSecuritySurveillanceTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose state that only ever increases, for example 0, then 1, then 2, so every HOME press
     * gives SurveillanceApp a new value even when the activity is already showing.
     */
    private var homeRequestToken by mutableIntStateOf(0)

    override fun attachBaseContext(newBase: Context) {
        // Apply the app language to the base context.
        super.attachBaseContext(AppLanguageManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppLanguageManager.applyToApplication(applicationContext)
        CrashRecoveryManager.install(applicationContext)
        // Read before setContent and captured by its lambda, so it shapes isHomeLaunch from the
        // first composition on.
        val forceStartupAfterCrash = CrashRecoveryManager.consumeForceStartup(applicationContext)

        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Draw edge to edge and hide the system bars.
        enableEdgeToEdge()
        enterImmersiveMode()

        setContent {
            IMSecuritySurveillanceTheme {
                SurveillanceApp(
                    homeRequestToken = homeRequestToken,
                    isHomeLaunch = isHomeIntent(intent) && !forceStartupAfterCrash
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this call, later reads of intent would still return the intent that first
        // launched the activity.
        setIntent(intent)
        if (isHomeIntent(intent)) {
            homeRequestToken += 1
        }
    }

    override fun onDestroy() {
        // Configuration changes such as rotation also destroy the activity, so neither they nor a
        // destruction without finishing count as a clean exit.
        if (isFinishing && !isChangingConfigurations) {
            CrashRecoveryManager.markCleanExit(applicationContext)
        }
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars can reappear while focus is elsewhere, so they are hidden again each time
        // focus returns.
        if (hasFocus) {
            enterImmersiveMode()
        }
    }

    /**
     * Whether the intent is a HOME launch (ACTION_MAIN with CATEGORY_HOME).
     */
    private fun isHomeIntent(intent: Intent?): Boolean {
        return intent?.action == Intent.ACTION_MAIN &&
            intent.hasCategory(Intent.CATEGORY_HOME)
    }

    private fun enterImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars only briefly, and they hide again without further code.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
