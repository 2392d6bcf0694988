package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.mutableStateOf

// Counters bumped on each request so observers can react to every change.
object AppDrawerController {
    /**
     * Start at zero; only a change from the last seen value means a request.
     */
    private val openRequestCounter = mutableStateOf(0L)
    private val closeRequestCounter = mutableStateOf(0L)

    /**
     * Reading these getters inside a composable subscribes it, so each later increment triggers
     * recomposition.
     */
    val openRequest: Long get() = openRequestCounter.value
    val closeRequest: Long get() = closeRequestCounter.value

    fun requestOpen() {
        openRequestCounter.value = openRequestCounter.value + 1L
    }

    fun notifyClosed() {
        closeRequestCounter.value = closeRequestCounter.value + 1L
    }
}
