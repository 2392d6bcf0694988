package eu.dorretix.surveillancelauncher

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import java.nio.ByteBuffer
import java.security.KeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * The update check from startup and from System info, its dialogs, a skipped version, and
 * the download over https from the stand-in with its steps and the verification's verdict. With no
 * camera stored the startup lands on Settings; the installed version is 1. The verified update is
 * test data: app-update/update-2.apk, made by `aapt package` from a manifest of this package with
 * versionCode 2 and signed by `apksigner sign` (schemes v2 and v3) with the key of signer.p12
 * (`keytool -genkeypair -alias update -keyalg RSA -dname CN=update-test -storetype PKCS12`,
 * password "standin").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [ApkFileRegion::class, PlatformSigningInfo::class])
class AppUpdateTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = VendorServerStandIn().start()
    private var driver = AppDriver()

    /** Every text shown while [await] waited. */
    private val seen = mutableSetOf<String>()

    @After
    fun stop() {
        driver.close()
        server.stop()
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /** Presses [keys], waits a frame at a time until [condition] holds, then for the page's transition. */
    private fun await(vararg keys: String, condition: (List<String>) -> Boolean) {
        keys.forEach(driver::press)
        var waited = 0L
        while (!condition(driver.screenTexts().also(seen::addAll))) {
            if (waited >= 30_000) fail("screen: ${driver.screenTexts()}, focus: ${driver.focusedTexts()}")
            driver.waitFrames(16)
            waited += 16
        }
        driver.waitFrames(1_500)
    }

    /** Starts the app again on the stored state and waits for Settings. */
    private fun restart() {
        driver.close()
        driver = AppDriver()
        driver.boot().layOutEveryFrame()
        await { text(R.string.settings_primary_title) in it && text(R.string.drawer_brand_full) in it }
    }

    /** Settings' left column: System info is 7 rows below the grid selection; its button checks. */
    private fun checkFromSystemInfo(shows: String) {
        await(*Array(7) { "DOWN" }, "CENTER") { text(R.string.system_info_section_device) in it }
        assertEquals(listOf(text(R.string.settings_check_for_updates)), driver.focusedTexts())
        await("CENTER") { shows in it }
    }

    @Test
    fun updateIsOfferedSkippedDownloadedOverHttpsAndItsVerificationReported() {
        SurveillancePreferences.markLauncherPromptHandled(context)
        restart()
        // "no file": the app is up to date.
        checkFromSystemInfo(shows = text(R.string.app_update_up_to_date_title))
        await("CENTER") { text(R.string.app_update_up_to_date_title) !in it }

        // Version 2 is offered at startup; skipping it there is remembered for that version.
        server.offerUpdate(2, ByteArray(400_000) { (it % 251).toByte() })
        restart()
        await { text(R.string.app_update_available_message, 2) in it && text(R.string.app_update_skip) in it }
        await("LEFT", "CENTER") { text(R.string.app_update_available_title) !in it }
        restart()
        driver.waitFrames(2_000)
        assertFalse(text(R.string.app_update_available_title) in driver.screenTexts())

        // Asked for in System info it is offered again, to install now or later.
        checkFromSystemInfo(shows = text(R.string.app_update_later))
        // Install (focused): the download shows its steps and progress, seen frame by frame; the
        // file is no app package.
        val choreographer = android.view.Choreographer.getInstance()
        choreographer.postFrameCallback(object : android.view.Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                seen += driver.screenTexts()
                if (text(R.string.app_update_error_invalid_apk) !in seen) choreographer.postFrameCallback(this)
            }
        })
        await("CENTER") { text(R.string.app_update_error_invalid_apk) in it }
        val steps = listOf(R.string.app_update_progress_title, R.string.app_update_step_downloading, R.string.app_update_step_verifying)
        assertTrue(seen.toString(), steps.all { text(it) in seen } && seen.any { it.matches(Regex("[1-9][0-9]?%")) })

        // A later version is offered at startup again.
        server.offerUpdate(3, ByteArray(1))
        restart()
        await { text(R.string.app_update_available_message, 3) in it }
    }

    @Test
    fun verifiedUpdateGoesToTheInstallerAfterUnknownSourcesAndAsDeviceOwnerToPackageInstaller() {
        // The system knows the installed app as signed by the key that signed update-2.apk.
        val keys = KeyStore.getInstance("PKCS12")
        javaClass.getResourceAsStream("/app-update/signer.p12")!!.use { keys.load(it, "standin".toCharArray()) }
        val certificate = keys.getCertificate("update")
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
            SigningInfo(3, listOf(Signature(certificate.encoded)), listOf(certificate.publicKey), null)
        server.offerUpdate(2, javaClass.getResourceAsStream("/app-update/update-2.apk")!!.use { it.readBytes() })
        SurveillancePreferences.markLauncherPromptHandled(context)

        // Installs are not allowed yet: the verified file waits for the unknown-sources screen.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        restart()
        await { text(R.string.app_update_available_message, 2) in it }
        await("CENTER") { shadowOf(driver.activity).peekNextStartedActivityForResult() != null }
        val permission = shadowOf(driver.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals("package:${context.packageName}", permission.dataString)
        // Allowed there: back in the app the installer gets the file.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(context).clearNextStartedActivities()
        shadowOf(driver.activity).receiveResult(permission, Activity.RESULT_OK, null)
        driver.waitFrames(500)
        val installer = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("${context.packageName}.fileprovider", installer.data!!.authority)

        // As device owner the file goes to PackageInstaller; a failed session is reported.
        shadowOf(context.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(context, SurveillanceDeviceAdminReceiver::class.java))
        val packageInstaller = context.packageManager.packageInstaller
        restart()
        await { text(R.string.app_update_available_message, 2) in it }
        await("CENTER") { packageInstaller.allSessions.isNotEmpty() }
        val session = packageInstaller.allSessions.single()
        assertEquals(context.packageName, session.appPackageName)
        shadowOf(packageInstaller).setSessionFails(session.sessionId)
        await { text(R.string.app_update_silent_install_failed) in it }
    }
}

/**
 * SigningInfo as the platform has it: its own getters answer from what the parser read from the
 * archive (or the test gave the installed app), where Robolectric's shadow keeps fields of its own.
 */
@Implements(SigningInfo::class)
class PlatformSigningInfo

/**
 * The system's reading of a region of an APK file for its signature digests: Android maps it into
 * memory through its own DirectByteBuffer, which the JVM does not have, so this reads the same bytes.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ApkFileRegion {
    @RealObject
    private lateinit var region: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val buffer = ByteBuffer.allocate(size)
        val file = java.io.FileInputStream(ReflectionHelpers.getField<java.io.FileDescriptor>(region, "mFd")).channel
        val start = ReflectionHelpers.getField<Long>(region, "mFilePosition") + offset
        while (buffer.hasRemaining() && file.read(buffer, start + buffer.position()) >= 0) Unit
        buffer.flip()
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer)
    }
}
