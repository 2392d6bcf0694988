package eu.dorretix.surveillancelauncher

import android.app.Activity
import android.app.AppOpsManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import eu.dorretix.surveillancelauncher.stubs.CameraStandIn
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

/**
 * The app's start on this machine (see README): boots MainActivity under Robolectric with the
 * stand-ins running, presses the keys of -Dkeys (comma-separated: UP, DOWN, LEFT, RIGHT, CENTER,
 * HOLD_CENTER (held down: a long press),
 * BACK, HOME, digits, WAIT, RESTART) and writes a screenshot after each step into
 * target/screenshots.
 * -Dserver=off starts without the vendor-server stand-in; -Dqualifiers sets the screen;
 * -Ddemo=true stores two cameras and two groups and installs two apps first (storeDemoData), and
 * serves the cameras' streams on 127.0.0.1:8554 and :8555 (DEMO_STREAM_PORTS) unless something,
 * such as the camera stand-in, already listens there;
 * -Dcrash=true leaves the flag of an unclean exit and launches with a HOME intent;
 * -Dupdate=N has the stand-in offer version N over https, a file that fails verification;
 * -Dtrial=expired sets the stored first launch back past the 5-day trial (restricted mode);
 * -Dlayout=1|2|2x2|... stores that home grid layout first (CameraGridLayout's preference values).
 * -Dfiles=on|ask makes a folder tree in the shared storage (storeFileTree), with all-files access
 * granted (on) or to be asked for (ask).
 * The media service is bound for real and surfaces are made as the system does (LiveViewSystem).
 * The device has its shared storage mounted and the home role; the system screens that the app
 * opens for a result answer as the user would (answerSystemScreen).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = LiveViewApplication::class, shadows = [DisplaySurfaceView::class])
class StartApp {
    @Test
    fun run() {
        System.getProperty("qualifiers")?.takeIf { it.isNotBlank() }?.let {
            RuntimeEnvironment.setQualifiers(it)
        }
        val server = if (System.getProperty("server") == "off") null else VendorServerStandIn().start()
        // -Dupdate=2: the stand-in offers version 2, whose file (no app package) fails verification.
        System.getProperty("update")?.toIntOrNull()?.let { server?.offerUpdate(it, ByteArray(400_000) { i -> (i % 251).toByte() }) }
        // -Dcamera=on: a camera to add by hand, 127.0.0.1 RTSP 18554 (ONVIF 18080), admin/secret, /stream1 and /stream2.
        val camera = if (System.getProperty("camera") == "on") CameraStandIn(rtspPort = 18554, httpPort = 18080, password = "secret").start() else null
        val demo = System.getProperty("demo") == "true"
        val streams = if (demo) DEMO_STREAM_PORTS.mapNotNull { runCatching { LoopbackStream(it) }.getOrNull() } else emptyList()
        bindRealServices(true)
        // -Dpeers=on: the two stand-in cameras of the test network to scan for (startPeerCameras).
        val peers = if (System.getProperty("peers") == "on") startPeerCameras() else emptyList()
        // -Dreolink=on: the Reolink stand-in of the test network to add by its UID (startReolinkStandIn).
        val reolink = if (System.getProperty("reolink") == "on") startReolinkStandIn().also { installVideoDecoder() } else null
        try {
            val context = RuntimeEnvironment.getApplication()
            if (demo) storeDemoData(context)
            System.getProperty("layout")?.takeIf { it.isNotBlank() }?.let {
                SurveillancePreferences.saveHomeGridLayout(context, CameraGridLayout.fromPreference(it))
            }
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            shadowOf(context.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
            // -Dtrial=expired: the first launch 6 days back, so restricted mode applies from the start.
            if (System.getProperty("trial") == "expired") expireTrial(context)
            // -Dfiles=on|ask: a folder tree in the shared storage (storeFileTree); "on" with all-files
            // access already granted, "ask" without it; installs from the app are not allowed yet.
            System.getProperty("files")?.takeIf { it.isNotBlank() }?.let {
                storeFileTree(context, RuntimeEnvironment.getTempDirectory().create("shared-storage").toFile())
                setAllFilesAccess(context, if (it == "on") AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
                shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
            }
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
                driver.press(key.removePrefix("HOLD_"), if (key.startsWith("HOLD_")) 700 else 50)
                driver.screenshot(key.lowercase())
                println("screen after $key: " + driver.screenTexts())
                println("focus after $key: " + driver.focusedTexts())
                shadowOf(driver.activity).nextStartedActivity?.let { println("started after $key: $it") }
                shadowOf(driver.activity).nextStartedActivityForResult?.let { answerSystemScreen(driver, it.intent) }
            }
            driver.close()
            println("Screenshots in ${File(System.getProperty("screenshots", "target/screenshots")).absolutePath}")
        } finally {
            bindRealServices(false)
            streams.forEach { it.close() }
            server?.stop()
            camera?.stop()
            peers.forEach(Process::destroy)
            reolink?.destroy()
        }
    }
}

/** The loopback ports of the demo cameras' streams: Gate's, then Yard's. */
internal val DEMO_STREAM_PORTS = listOf(8554, 8555)

/**
 * The user's choice on a system screen opened for a result: the document picker picks the newest
 * file in Downloads, the home-role dialog is accepted, all-files access and installs from the app
 * are allowed. Others are left unanswered.
 */
private fun answerSystemScreen(driver: AppDriver, request: Intent) {
    val activity = shadowOf(driver.activity)
    when (request.action) {
        Intent.ACTION_OPEN_DOCUMENT -> {
            val file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles().orEmpty().maxByOrNull { it.lastModified() }
            activity.receiveResult(request, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, file?.let { Intent().setData(Uri.fromFile(it)) })
        }
        Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION -> {
            setAllFilesAccess(driver.activity, AppOpsManager.MODE_ALLOWED)
            activity.receiveResult(request, Activity.RESULT_OK, null)
        }
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> {
            shadowOf(driver.activity.packageManager).setCanRequestPackageInstalls(true)
            activity.receiveResult(request, Activity.RESULT_OK, null)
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
    listOf("gate" to "Gate", "yard" to "Yard").zip(DEMO_STREAM_PORTS) { (id, name), port ->
        val url = "rtsp://127.0.0.1:$port"
        SurveillancePreferences.addConnectedCamera(context, ConnectedCamera(
            id, name, ipAddress = "127.0.0.1", port = port, mainStreamUrl = "$url/main", subStreamUrl = "$url/sub",
            mainStreamAvailable = true, subStreamAvailable = true, showNameInViews = true,
        ))
    }
    CameraGroupRepository.saveGroup(context, CameraGroupRepository.createGroup(context, "Entrance").assign(0, 0, "gate"))
    CameraGroupRepository.saveGroup(context, CameraGroupRepository.createGroup(context, "Outside").assign(0, 0, "yard").assign(0, 1, "gate"))
    installLaunchableApp(context, "com.example.mediaplayer", "Media Player")
    installLaunchableApp(context, "com.example.weather", "Weather")
}

/** An app with one activity, .Main, in Robolectric's package manager, for [filter] (MAIN/LAUNCHER unless given). */
internal fun installLaunchableApp(
    context: Context, packageName: String, label: String,
    filter: IntentFilter = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
) {
    val packageManager = shadowOf(context.packageManager)
    packageManager.addOrUpdateActivity(ActivityInfo().apply {
        this.packageName = packageName
        name = "$packageName.Main"
        nonLocalizedLabel = label
        applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
    })
    packageManager.addIntentFilterForActivity(ComponentName(packageName, "$packageName.Main"), filter)
}

/** Sets the stored first launch 6 days back: the 5-day trial is over. */
internal fun expireTrial(context: Context) {
    val sixDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)
    context.getSharedPreferences("license_state", Context.MODE_PRIVATE).edit()
        .putLong("first_launch_timestamp", sixDaysAgo).putLong("last_observed_timestamp", sixDaysAgo).commit()
}

/**
 * The device's shared storage at [root], with a folder tree for the file manager: three pictures
 * (red, green, blue), two videos, a text file, an APK and a PDF in the quick folders, and a Backup folder
 * holding an older notes.txt; an app that views text files and one that views PDFs.
 */
internal fun storeFileTree(context: Context, root: File) {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    ShadowEnvironment.addExternalDir(root.path)
    ShadowEnvironment.setExternalStorageDirectory(root.toPath())
    ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath())
    fun file(path: String) = File(root, path).apply { parentFile!!.mkdirs() }
    listOf("Pictures/gate.png" to Color.RED, "Pictures/porch.png" to Color.GREEN, "Pictures/yard.png" to Color.BLUE).forEach { (path, color) ->
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    listOf("Movies/gate-night.mp4", "Movies/yard-day.mp4", "Download/app-update.apk").forEach { file(it).writeBytes(ByteArray(64)) }
    file("Download/notes.txt").writeText("Gate code changed")
    file("Download/manual.pdf").writeText("%PDF-1.4")
    file("Backup/notes.txt").writeText("old notes")
    fun viewer(type: String) = IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType(type) }
    installLaunchableApp(context, "com.example.notes", "Notes", viewer("text/plain"))
    installLaunchableApp(context, "com.example.pdf", "PDF Viewer", viewer("application/pdf"))
}

/** Turns the app's all-files access on or off ([mode] of AppOpsManager), as its settings screen does. */
internal fun setAllFilesAccess(context: Context, mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
    .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, mode)

/** What CrashRecoveryManager's uncaught-exception handler leaves for the next start. */
internal fun markUncleanExit(context: Context) {
    context.getSharedPreferences("crash_recovery", Context.MODE_PRIVATE).edit().putBoolean("force_startup", true).commit()
}

internal fun homeIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

/**
 * The two stand-in cameras of the run's own test network (build/netns), each a process in the
 * peers' namespace answering WS-Discovery: Porch on 10.213.0.2 asks for no login; Garage on
 * 10.213.0.3 wants admin/secret and has two channels. Returns once both take RTSP connections.
 */
internal fun startPeerCameras(): List<Process> {
    val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    val javaCommand = ProcessHandle.current().info().command().get()
    fun camera(vararg settings: String) = ProcessBuilder(
        listOf("ip", "netns", "exec", "sl-peers", javaCommand, "-cp", classPath, "eu.dorretix.surveillancelauncher.stubs.CameraStandInKt") +
            settings + listOf("rtsp=554", "http=80", "discovery=on"),
    ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    val cameras = listOf(
        camera("bind=10.213.0.2", "name=Porch"),
        camera("bind=10.213.0.3", "name=Garage", "password=secret", "channels=Front:/ch1/main:/ch1/sub,Back:/ch2/main:/ch2/sub"),
    )
    for (address in listOf("10.213.0.2", "10.213.0.3")) {
        val deadline = System.currentTimeMillis() + 30_000
        while (runCatching { Socket().use { it.connect(InetSocketAddress(address, 554), 500) } }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "no stand-in camera on $address: is the test network (build/netns) up?" }
            Thread.sleep(200)
        }
    }
    return cameras
}

/**
 * The Reolink stand-in (dispatcher and device, UID [REOLINK_UID], admin/secret, named "Driveway") as
 * a process on 10.213.0.4 in the peers' namespace, where build/netns points the dispatcher names of
 * the app's namespace. Returns once it listens; its output goes to this one's.
 */
internal fun startReolinkStandIn(): Process {
    val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    val process = ProcessBuilder("ip", "netns", "exec", "sl-peers", ProcessHandle.current().info().command().get(), "-cp", classPath,
        "eu.dorretix.surveillancelauncher.stubs.ReolinkStandInKt", "bind=10.213.0.4", "uid=$REOLINK_UID").redirectErrorStream(true).start()
    val listening = CountDownLatch(1)
    thread(isDaemon = true) {
        process.inputStream.bufferedReader().forEachLine { if (it.startsWith("Reolink stand-in $REOLINK_UID")) listening.countDown(); println(it) }
    }
    check(listening.await(30, TimeUnit.SECONDS)) { "no Reolink stand-in on 10.213.0.4: is the test network (build/netns) up?" }
    return process
}

internal const val REOLINK_UID = "95270000STANDIN1"
