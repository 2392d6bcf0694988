package eu.dorretix.surveillancelauncher

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Environment
import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

/**
 * The app's start on this machine (see README): boots MainActivity under Robolectric with the
 * stand-ins running, presses the keys of -Dkeys (comma-separated: UP, DOWN, LEFT, RIGHT, CENTER,
 * BACK, HOME, digits, WAIT, RESTART) and writes a screenshot after each step into
 * target/screenshots.
 * -Dserver=off starts without the vendor-server stand-in; -Dqualifiers sets the screen;
 * -Ddemo=true stores two cameras and two groups and installs two apps first (storeDemoData);
 * -Dcrash=true leaves the flag of an unclean exit and launches with a HOME intent.
 * The device has its shared storage mounted and the home role; the system screens that the app
 * opens for a result answer as the user would (answerSystemScreen).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        System.getProperty("qualifiers")?.takeIf { it.isNotBlank() }?.let {
            RuntimeEnvironment.setQualifiers(it)
        }
        val server = if (System.getProperty("server") == "off") null else VendorServerStandIn().start()
        try {
            val context = RuntimeEnvironment.getApplication()
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            shadowOf(context.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
            if (System.getProperty("demo") == "true") storeDemoData(context)
            val crash = System.getProperty("crash") == "true"
            if (crash) markUncleanExit(context)
            val driver = AppDriver(File(System.getProperty("screenshots", "target/screenshots")))
            fun start(intent: Intent?) {
                driver.boot(intent).layOutEveryFrame()
                driver.screenshot("boot")
                // The startup phase: splash, then the checks with their progress.
                repeat(20) {
                    driver.waitFor(400)
                    driver.screenshot("startup")
                    println("screen: " + driver.screenTexts())
                }
            }
            start(if (crash) homeIntent() else null)
            val keys = System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            for (key in keys) {
                if (key == "RESTART") {
                    // Ends the activity as the system does and launches it again on the stored state.
                    driver.close()
                    start(null)
                    continue
                }
                driver.press(key)
                driver.screenshot(key.lowercase())
                println("screen after $key: " + driver.screenTexts())
                println("focus after $key: " + driver.focusedTexts())
                shadowOf(driver.activity).nextStartedActivity?.let { println("started after $key: $it") }
                shadowOf(driver.activity).nextStartedActivityForResult?.let { answerSystemScreen(driver, it.intent) }
            }
            driver.close()
            println("Screenshots in ${File(System.getProperty("screenshots", "target/screenshots")).absolutePath}")
        } finally {
            server?.stop()
        }
    }
}

/**
 * The user's choice on a system screen opened for a result: the document picker picks the newest
 * file in Downloads, the home-role dialog is accepted. Others are left unanswered.
 */
private fun answerSystemScreen(driver: AppDriver, request: Intent) {
    val activity = shadowOf(driver.activity)
    when (request.action) {
        Intent.ACTION_OPEN_DOCUMENT -> {
            val file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles().orEmpty().maxByOrNull { it.lastModified() }
            activity.receiveResult(request, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, file?.let { Intent().setData(Uri.fromFile(it)) })
        }
        RoleManager.ACTION_REQUEST_ROLE -> {
            shadowOf(driver.activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_HOME)
            activity.receiveResult(request, Activity.RESULT_OK, null)
        }
        else -> return
    }
    println("answered: $request")
    driver.waitFrames(1_000)
    driver.screenshot("answered")
    println("screen after the answer: " + driver.screenTexts())
}

/** Two cameras, the groups "Entrance" and "Outside" showing them, and two launchable apps. */
internal fun storeDemoData(context: Context) {
    SurveillancePreferences.addConnectedCamera(context, ConnectedCamera("gate", "Gate", ipAddress = "127.0.0.1", port = 8554))
    SurveillancePreferences.addConnectedCamera(context, ConnectedCamera("yard", "Yard", ipAddress = "127.0.0.1", port = 8555))
    CameraGroupRepository.saveGroup(context, CameraGroupRepository.createGroup(context, "Entrance").assign(0, 0, "gate"))
    CameraGroupRepository.saveGroup(context, CameraGroupRepository.createGroup(context, "Outside").assign(0, 0, "yard").assign(0, 1, "gate"))
    installLaunchableApp(context, "com.example.mediaplayer", "Media Player")
    installLaunchableApp(context, "com.example.weather", "Weather")
}

/** An app with one MAIN/LAUNCHER activity, .Main, in Robolectric's package manager. */
internal fun installLaunchableApp(context: Context, packageName: String, label: String) {
    val packageManager = shadowOf(context.packageManager)
    packageManager.addOrUpdateActivity(ActivityInfo().apply {
        this.packageName = packageName
        name = "$packageName.Main"
        nonLocalizedLabel = label
        applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
    })
    packageManager.addIntentFilterForActivity(
        ComponentName(packageName, "$packageName.Main"),
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )
}

/** What CrashRecoveryManager's uncaught-exception handler leaves for the next start. */
internal fun markUncleanExit(context: Context) {
    context.getSharedPreferences("crash_recovery", Context.MODE_PRIVATE).edit().putBoolean("force_startup", true).commit()
}

internal fun homeIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
