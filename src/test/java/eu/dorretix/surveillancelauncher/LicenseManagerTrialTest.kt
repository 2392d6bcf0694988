/*
 * Writes the trial's first-launch and last-observed timestamps straight into the "license_state"
 * preferences after LicenseManager.initialize, then reads the mode back through
 * LicenseManager.current.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The 5-day trial that restricted mode rests on. */
@RunWith(RobolectricTestRunner::class)
class LicenseManagerTrialTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = context.getSharedPreferences("license_state", Context.MODE_PRIVATE)

    private fun startedDaysAgo(days: Long, lastObservedInDays: Long = 0) {
        // Both stamps are relative to now: days back for the first launch, lastObservedInDays
        // forward for the last time seen, and commit writes them synchronously before the mode is
        // read.
        val now = System.currentTimeMillis()
        preferences.edit()
            .putLong("first_launch_timestamp", now - TimeUnit.DAYS.toMillis(days))
            .putLong("last_observed_timestamp", now + TimeUnit.DAYS.toMillis(lastObservedInDays))
            .commit()
    }

    @Test
    fun trialLastsFiveDays() {
        LicenseManager.initialize(context)
        startedDaysAgo(4)
        assertEquals(LicenseMode.TRIAL_ACTIVE, LicenseManager.current(context).mode)
        // Four days stays active and six has expired, so the five-day limit falls between them.
        startedDaysAgo(6)
        assertEquals(LicenseMode.TRIAL_EXPIRED, LicenseManager.current(context).mode)
    }

    @Test
    fun clockSetBackDoesNotExtendTrial() {
        LicenseManager.initialize(context)
        // Started 4 days ago by today's clock, but the app already saw a time 2 days later.
        startedDaysAgo(4, lastObservedInDays = 2)
        // Counted from the latest time seen, 4 + 2 = 6 days have passed, which is beyond the
        // limit.
        assertEquals(LicenseMode.TRIAL_EXPIRED, LicenseManager.current(context).mode)
    }
}
