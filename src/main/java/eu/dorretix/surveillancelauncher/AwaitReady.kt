/*
 * Suspends until the deferred completes, rethrowing its exception if it completed exceptionally.
 */
package eu.dorretix.surveillancelauncher

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitReady(ready: CompletableDeferred<Unit>) { ready.await() }
