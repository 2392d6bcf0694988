package eu.dorretix.surveillancelauncher

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Settings
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The launcher button asks Android for the home role and shows its answer; a device owner
 * keeps the app as the only home app while the trial runs and gives the home back when it ends.
 * Without cameras the startup ends in Settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LauncherTest {
    private val context = RuntimeEnvironment.getApplication()
    private var driver = AppDriver()
    private val alias = ComponentName(context, "${context.packageName}.HomeLauncherAlias")

    @After
    fun stop() = driver.close()

    /** Presses [keys], then waits a frame at a time until [text] is on the screen. */
    private fun await(text: String, vararg keys: String) {
        driver.awaitTexts(*keys) { text in it }
        driver.waitFrames(500)
    }

    /** Boots into Settings and steps down its column to the launcher row. */
    private fun openLauncherRow() {
        SurveillancePreferences.markLauncherPromptHandled(context)
        driver.boot().layOutEveryFrame()
        await(context.getString(R.string.settings_primary_title))
        repeat(4) { driver.press("DOWN") }
    }

    private fun homePackage() =
        context.packageManager.resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName

    @Test
    fun launcherButtonAsksForTheHomeRoleAndShowsTheAnswer() {
        val roles = shadowOf(context.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        openLauncherRow()
        assertEquals(listOf(context.getString(R.string.launcher_set_default_button)), driver.focusedTexts())
        driver.press("CENTER")
        val request = shadowOf(driver.activity).nextStartedActivityForResult.intent
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.action)
        assertEquals(RoleManager.ROLE_HOME, request.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // Android gives the role only to an app with a home activity.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.packageManager.getComponentEnabledSetting(alias))

        // Refused: the button stays; accepted: it says so and takes no focus any more.
        shadowOf(driver.activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        driver.waitFrames(500)
        assertEquals(listOf(context.getString(R.string.launcher_set_default_button)), driver.focusedTexts())
        driver.press("CENTER")
        roles.addHeldRole(RoleManager.ROLE_HOME)
        shadowOf(driver.activity).receiveResult(shadowOf(driver.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        await(context.getString(R.string.launcher_already_default_button))
        assertFalse(context.getString(R.string.launcher_already_default_button) in driver.focusedTexts())
    }

    @Test
    fun deviceOwnerKeepsTheHomeDuringTheTrialAndGivesItBackInRestrictedMode() {
        val policy = context.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(context, SurveillanceDeviceAdminReceiver::class.java)
        shadowOf(policy).setDeviceOwner(admin)
        installHomeApp("com.example.launcher")
        installHomeApp("com.android.tv.settings")
        openLauncherRow()
        // Other launchers are hidden, the system's settings stay; home is this app, and it says so.
        assertTrue(policy.isApplicationHidden(admin, "com.example.launcher"))
        assertFalse(policy.isApplicationHidden(admin, "com.android.tv.settings"))
        assertEquals(context.packageName, homePackage())
        assertTrue(context.getString(R.string.launcher_already_default_button) in driver.screenTexts())

        // The trial ends: the next start gives the home back.
        driver.close()
        val sixDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)
        context.getSharedPreferences("license_state", Context.MODE_PRIVATE).edit()
            .putLong("first_launch_timestamp", sixDaysAgo).putLong("last_observed_timestamp", sixDaysAgo).commit()
        SurveillancePreferences.markRestrictedModeNoticeConfirmed(context)
        driver = AppDriver()
        openLauncherRow()
        assertFalse(policy.isApplicationHidden(admin, "com.example.launcher"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.packageManager.getComponentEnabledSetting(alias))
        assertFalse(homePackage() == context.packageName)

        // The button, and import below it, show their messages instead of asking Android.
        assertEquals(listOf(context.getString(R.string.launcher_restricted_mode_button)), driver.focusedTexts())
        await(context.getString(R.string.restricted_launcher_notice_title), "CENTER")
        driver.press("CENTER")
        driver.press("DOWN")
        assertEquals(listOf(context.getString(R.string.settings_import_settings)), driver.focusedTexts())
        await(context.getString(R.string.restricted_import_settings_title), "CENTER")
        assertNull(shadowOf(driver.activity).nextStartedActivityForResult)
    }

    @Test
    fun withoutTheHomeRoleTheHomeSettingsAskAndTheHomeIntentAnswers() {
        assertEquals(Settings.ACTION_SETTINGS, SurveillancePreferences.createDefaultLauncherIntent(context).action)
        installActivity("com.android.tv.settings", IntentFilter(Settings.ACTION_HOME_SETTINGS))
        assertEquals(Settings.ACTION_HOME_SETTINGS, SurveillancePreferences.createDefaultLauncherIntent(context).action)
        // The home entry is off until asked for; once on, the only home app is the default one.
        assertFalse(SurveillancePreferences.isDefaultLauncher(context))
        SurveillancePreferences.setHomeLauncherEnabled(context, true)
        assertTrue(SurveillancePreferences.isDefaultLauncher(context))
    }

    private fun installHomeApp(packageName: String) =
        installActivity(packageName, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })

    /** An activity, .Main, of [packageName] in Robolectric's package manager, with [filter] as a default. */
    private fun installActivity(packageName: String, filter: IntentFilter) {
        val packages = shadowOf(context.packageManager)
        packages.addOrUpdateActivity(ActivityInfo().apply {
            this.packageName = packageName
            name = "$packageName.Main"
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        packages.addIntentFilterForActivity(ComponentName(packageName, "$packageName.Main"), filter)
    }
}
