package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

// Restarts the app drawer composition with the arguments it was first called with.
internal class AppDrawerLambda1(
    private val modifier: Modifier,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val flag4: Boolean,
    private val flag5: Boolean,
    private val callback1: () -> Unit,
    private val callback2: () -> Unit,
    private val callback3: () -> Unit,
    private val callback4: () -> Unit,
    private val callback5: () -> Unit,
    private val callback6: () -> Unit,
    private val callback7: () -> Unit,
    private val groups: List<FocusRequester>,
    private val title: String,
    private val onEvent: (Any?) -> Any?,
    private val content: (Composer, Int) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Inside invoke, changed means the parameter; the constructor's changed goes to changed and
     * the caller's goes to changed3, so swapping them would mix up the two sets of flags.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return appDrawerContent(
            modifier = modifier,
            flag1 = flag1,
            flag2 = flag2,
            flag3 = flag3,
            flag4 = flag4,
            flag5 = flag5,
            callback1 = callback1,
            callback2 = callback2,
            callback3 = callback3,
            callback4 = callback4,
            callback5 = callback5,
            callback6 = callback6,
            callback7 = callback7,
            groups = groups,
            title = title,
            onEvent = onEvent,
            content = content,
            changed = this.changed,
            changed1 = changed1,
            changed2 = changed2,
            composer = composer,
            changed3 = changed
        )
    }
}
