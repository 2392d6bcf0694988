package eu.dorretix.surveillancelauncher

import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.WindowManagerGlobal
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowChoreographer
import android.os.Looper

/**
 * Drives MainActivity as a person would: boots it, presses keys through the window's input
 * pipeline, lets time pass in small steps and draws every window into a PNG.
 */
class AppDriver(private val screenshotDir: File? = null) {
    init {
        screenshotDir?.deleteRecursively()
    }

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var shot = 0

    fun boot(intent: Intent? = null): AppDriver {
        // Frames follow the looper's clock, so endless animations do not run the clock ahead.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitFor(100)
        controller.windowFocusChanged(true)
        return this
    }

    /**
     * Ends the activity as the system would, then lets its last frame run: Compose keeps one
     * Choreographer for the whole JVM, and a frame still pending when a test ends would block the
     * frames of every later test.
     */
    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        waitFor(200)
    }

    /**
     * Lets [millis] of app time pass, 50 ms at a time. Real time passes alike, for the coroutine
     * delays and the background threads that run on the real clock.
     */
    fun waitFor(millis: Long) {
        var left = millis
        while (left > 0) {
            idleFor(50)
            Thread.sleep(50)
            left -= 50
        }
    }

    private var focusAfterRecreate = false

    /**
     * Runs the main looper for [millis] of app time. Robolectric's recreate (a language change)
     * hands the new window the focus before its first frame, which the paused Choreographer draws
     * only once the clock moves on: the focus then follows that frame.
     */
    private fun idleFor(millis: Long) {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        } catch (e: NullPointerException) {
            if (e.stackTrace.none { it.methodName == "recreate" }) throw e
            focusAfterRecreate = true
        }
        if (focusAfterRecreate && activity.window.decorView.viewRootImpl != null) {
            focusAfterRecreate = false
            controller.windowFocusChanged(true)
        }
    }

    /** Waits until [condition] holds, for at most [maxMillis] of app time. */
    fun waitUntil(maxMillis: Long = 30_000, condition: () -> Boolean): Boolean {
        var waited = 0L
        while (!condition()) {
            if (waited >= maxMillis) return false
            waitFor(100)
            waited += 100
        }
        return true
    }

    /**
     * Presses [keys], then lets time pass a frame at a time until the screen's texts pass
     * [condition]; after [maxMillis] it fails with them and the focus.
     */
    fun awaitTexts(vararg keys: String, maxMillis: Long = 30_000, condition: (List<String>) -> Boolean) {
        keys.forEach { press(it) }
        var waited = 0L
        while (!condition(screenTexts())) {
            if (waited >= maxMillis) fail("screen: ${screenTexts()}, focus: ${focusedTexts()}")
            waitFrames(48)
            waited += 48
        }
    }

    /**
     * Boots with the launcher prompt already answered, laying out every frame, and waits until
     * the drawer's brand shows and the start has settled.
     */
    fun bootPastLauncherPrompt(maxMillis: Long = 30_000) {
        val context = RuntimeEnvironment.getApplication()
        SurveillancePreferences.markLauncherPromptHandled(context)
        boot().layOutEveryFrame()
        awaitTexts(maxMillis = maxMillis) { context.getString(R.string.drawer_brand_full) in it }
        waitFrames(1_000)
    }

    /** Types [text] on the remote's keys, '.' as PERIOD. */
    fun type(text: String) = text.forEach { press(if (it == '.') "PERIOD" else it.uppercase()) }

    fun pressKey(name: String) {
        when (name) {
            "WAIT" -> waitFor(1_000)
            "HOME" -> controller.newIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            )
            else -> {
                val code = keyCode(name)
                val root = topRoot()
                val now = SystemClock.uptimeMillis()
                root.viewRootImpl.dispatchInputEvent(remoteKey(now, KeyEvent.ACTION_DOWN, code))
                waitFor(50)
                root.viewRootImpl.dispatchInputEvent(remoteKey(now, KeyEvent.ACTION_UP, code))
            }
        }
        waitFor(300)
    }

    /**
     * A key of the TV remote, a D-pad device that also types: from a text field its arrows move
     * the focus on, which Compose does only for keys of such a device.
     */
    private fun remoteKey(now: Long, action: Int, code: Int, repeat: Int = 0): KeyEvent =
        KeyEvent(now, now, action, code, repeat, 0, REMOTE.id, 0, 0, REMOTE.sources).also { shadowOf(it).setDevice(REMOTE) }

    private fun keyCode(name: String): Int = when {
        name == "CENTER" -> KeyEvent.KEYCODE_DPAD_CENTER
        name == "BACK" -> KeyEvent.KEYCODE_BACK
        name.length == 1 && name[0].isDigit() -> KeyEvent.KEYCODE_0 + (name[0] - '0')
        else -> KeyEvent.keyCodeFromString("KEYCODE_DPAD_$name").takeIf { it != KeyEvent.KEYCODE_UNKNOWN }
            ?: KeyEvent.keyCodeFromString("KEYCODE_$name")
    }

    /** The window roots, the activity's first, then dialogs and popups above it. */
    fun roots(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isShown }
    }

    private fun topRoot(): View = roots().lastOrNull() ?: activity.window.decorView

    /** Every text that the Compose windows show now, in drawing order. */
    fun screenTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.children.forEach(::collect)
        }
        fun find(view: View) {
            if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        roots().forEach(::find)
        return texts
    }

    /** Draws every window into one PNG named after [label]; returns the file. */
    fun screenshot(label: String): File? {
        val dir = screenshotDir ?: return null
        dir.mkdirs()
        val base = activity.window.decorView
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        for (root in roots()) {
            // Robolectric does not place dialog windows: they are centred as their gravity asks,
            // over the dim that they ask for.
            val params = root.layoutParams as? WindowManager.LayoutParams
            var (left, top) = IntArray(2).also { root.getLocationOnScreen(it) }.let { it[0] to it[1] }
            if (root !== base && params != null) {
                if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(android.graphics.Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                }
                if (params.gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.CENTER_HORIZONTAL) left = (base.width - root.width) / 2
                if (params.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.CENTER_VERTICAL) top = (base.height - root.height) / 2
            }
            canvas.save()
            canvas.translate(left.toFloat(), top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        val file = File(dir, String.format("%02d-%s.png", shot++, label))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Presses a key as the window manager delivers it: the top window (a dialog that opened, or
     * the activity again once its dialog closed) gets the window focus first. Keys and WAIT as in
     * [pressKey], with time passing a frame at a time ([waitFrames]); [holdMillis] holds the key
     * down that long, and it repeats once before it is let go, as a remote's held key does.
     */
    fun press(name: String, holdMillis: Long = 50) {
        val windows = roots()
        val top = windows.lastOrNull()
        if (top != null && !top.hasWindowFocus()) {
            windows.filter { it !== top && it.hasWindowFocus() }.forEach { setWindowFocus(it, false) }
            setWindowFocus(top, true)
            // The display left touch mode with the remote's first key; Robolectric adds each new
            // window (a menu's popup) in touch mode, where it would take the next arrow for that.
            if (top.isInTouchMode) top.viewRootImpl.touchModeChanged(false)
            waitFrames(100)
        }
        when (name) {
            "WAIT" -> waitFrames(1_000)
            "HOME" -> controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            else -> {
                val code = keyCode(name)
                val root = topRoot()
                val now = SystemClock.uptimeMillis()
                root.viewRootImpl.dispatchInputEvent(remoteKey(now, KeyEvent.ACTION_DOWN, code))
                waitFrames(holdMillis)
                if (holdMillis > 50) root.viewRootImpl.dispatchInputEvent(remoteKey(now, KeyEvent.ACTION_DOWN, code, repeat = 1))
                root.viewRootImpl.dispatchInputEvent(remoteKey(now, KeyEvent.ACTION_UP, code))
            }
        }
        waitFrames(300)
    }

    /**
     * Like [waitFor], one frame (16 ms) at a time: the app's coroutine delays run on the real
     * clock, and a delay of a few frames then spans as many frames as it does on a device.
     */
    fun waitFrames(millis: Long) {
        var left = millis
        while (left > 0) {
            idleFor(16)
            Thread.sleep(16)
            left -= 16
        }
    }

    private fun setWindowFocus(root: View, focused: Boolean) {
        val viewRoot = root.viewRootImpl
        viewRoot.javaClass.getMethod("windowFocusChanged", Boolean::class.javaPrimitiveType).invoke(viewRoot, focused)
    }

    /**
     * The texts and content descriptions of the node that has the input focus, with its children;
     * with [topWindowOnly] only in the top window (a dialog, whose owner keeps its own focus).
     */
    fun focusedTexts(topWindowOnly: Boolean = false): List<String> {
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { texts += it }
            node.children.forEach(::collect)
        }
        fun findFocused(node: SemanticsNode) {
            if (node.config.getOrNull(SemanticsProperties.Focused) == true) collect(node) else node.children.forEach(::findFocused)
        }
        fun find(view: View) {
            if (view is ViewRootForTest) findFocused(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        (if (topWindowOnly) roots().takeLast(1) else roots()).forEach(::find)
        return texts
    }

    /**
     * Lays the Compose windows out on every frame until this activity ends, as drawing on a real
     * display does: Robolectric draws no frames (its window surface is not valid), and Compose
     * measures and places what changed while it draws. It follows the activity that a recreation
     * (a language change) puts in its place.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun layOutEveryFrame(): AppDriver {
        val choreographer = android.view.Choreographer.getInstance()
        fun layOut(view: View) {
            if (view is ViewRootForTest && view.hasPendingMeasureOrLayout) view.measureAndLayoutForTest()
            if (view is ViewGroup) (0 until view.childCount).forEach { layOut(view.getChildAt(it)) }
        }
        choreographer.postFrameCallback(object : android.view.Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                if (activity.isDestroyed) return
                roots().forEach(::layOut)
                choreographer.postFrameCallback(this)
            }
        })
        return this
    }

    /**
     * Draws every window once, off screen, as the display does after each frame: Compose places
     * what only moved (the drawer sliding in) in its draw pass, which Robolectric leaves out.
     */
    fun drawFrame() {
        val canvas = android.graphics.Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        roots().forEach { it.draw(canvas) }
    }

    private companion object {
        val REMOTE: InputDevice by lazy {
            InputDeviceBuilder.newBuilder().setId(1).setName("remote").setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()
        }
    }
}
