/*
 * Keeps the trial and full-version licence state in private shared preferences and returns it as
 * immutable snapshots. initialize records the first launch time and a device-derived app id once.
 * current reads the stored state, advances the latest time seen, derives the mode and repairs a
 * bad id. applyServerResponse and markFullVersion write new values, then return current's
 * snapshot. current and initialize can call each other under the same object monitor, which is
 * reentrant.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object LicenseManager {
    private const val PREFERENCES_NAME = "license_state"
    private const val KEY_FIRST_LAUNCH_TIMESTAMP = "first_launch_timestamp"
    private const val KEY_LAST_OBSERVED_TIMESTAMP = "last_observed_timestamp"
    private const val KEY_FULL_VERSION = "full_version"
    private const val KEY_APP_ID = "app_id"
    private const val KEY_APP_ID_VERSION = "app_id_version"
    private const val KEY_FULL_VERSION_PRICE = "full_version_price"
    private const val KEY_PAY_UNTIL = "pay_until"
    /**
     * Raising this makes initialize and current replace any id stored under an older version.
     */
    private const val APP_ID_VERSION = 2
    /**
     * Five days, or 432,000,000 ms, counted from the first launch timestamp.
     */
    private val trialDurationMillis: Long = TimeUnit.DAYS.toMillis(5)

    /**
     * Can run on every start, because each write happens only when its value is missing or
     * outdated, so the first launch time is kept.
     */
    @Synchronized
    fun initialize(context: Context): LicenseSnapshot {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()

        // A stored value of zero or less counts as absent, and the last observed time starts equal
        // to the first launch.
        if (preferences.getLong(KEY_FIRST_LAUNCH_TIMESTAMP, 0L) <= 0L) {
            preferences.edit()
                .putLong(KEY_FIRST_LAUNCH_TIMESTAMP, now)
                .putLong(KEY_LAST_OBSERVED_TIMESTAMP, now)
                .apply()
        }

        if (!preferences.contains(KEY_APP_ID) || preferences.getInt(KEY_APP_ID_VERSION, 0) != APP_ID_VERSION) {
            preferences
                .edit()
                .putString(KEY_APP_ID, createAppId(appContext))
                .putInt(KEY_APP_ID_VERSION, APP_ID_VERSION)
                .apply()
        }

        // SharedPreferences.apply updates the in-memory values at once, so current already sees
        // the values just written.
        return current(appContext)
    }

    @Synchronized
    fun current(context: Context): LicenseSnapshot {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // On a fresh install this calls initialize, which calls back into current; that call finds
        // the key and continues.
        if (!preferences.contains(KEY_FIRST_LAUNCH_TIMESTAMP)) {
            return initialize(appContext)
        }

        // Use the latest time seen so far, so a clock set back does not extend the trial.
        val now = System.currentTimeMillis()
        val lastObservedAt = preferences.getLong(KEY_LAST_OBSERVED_TIMESTAMP, now)
        val effectiveNow = maxOf(now, lastObservedAt)
        if (effectiveNow > lastObservedAt) {
            preferences.edit()
                .putLong(KEY_LAST_OBSERVED_TIMESTAMP, effectiveNow)
                .apply()
        }

        val firstLaunchAt = preferences.getLong(KEY_FIRST_LAUNCH_TIMESTAMP, effectiveNow)
        val fullVersion = preferences.getBoolean(KEY_FULL_VERSION, false)
        val expiresAt = firstLaunchAt + trialDurationMillis
        val remainingTrial = (expiresAt - effectiveNow).coerceAtLeast(0L)
        // Example: first launch at T with effectiveNow at T plus 2 days leaves 259,200,000 ms,
        // giving TRIAL_ACTIVE. At T plus 6 days the difference clamps to 0, giving TRIAL_EXPIRED.
        // The full flag overrides both.
        val mode = when {
            fullVersion -> LicenseMode.FULL
            remainingTrial > 0L -> LicenseMode.TRIAL_ACTIVE
            else -> LicenseMode.TRIAL_EXPIRED
        }

        val storedAppId = preferences.getString(KEY_APP_ID, null).orEmpty()
        // Nine hash bytes encode to exactly 12 unpadded characters, so any other length means the
        // id is missing or corrupt and must be regenerated.
        val appId = if (
            preferences.getInt(KEY_APP_ID_VERSION, 0) == APP_ID_VERSION &&
            storedAppId.length == 12
        ) {
            storedAppId
        } else {
            createAppId(appContext).also { newAppId ->
                preferences
                    .edit()
                    .putString(KEY_APP_ID, newAppId)
                    .putInt(KEY_APP_ID_VERSION, APP_ID_VERSION)
                    .apply()
            }
        }
        // Full mode reports zero remaining trial; price and pay-until stay null until a server
        // response stores them.
        return LicenseSnapshot(
            mode = mode,
            firstLaunchTimestampMillis = firstLaunchAt,
            remainingTrialMillis = if (fullVersion) 0L else remainingTrial,
            appId = appId,
            fullVersionPrice = preferences.getString(KEY_FULL_VERSION_PRICE, null),
            payUntil = preferences.getString(KEY_PAY_UNTIL, null),
        )
    }

    @Synchronized
    fun applyServerResponse(context: Context, response: LicenseServerResponse): LicenseSnapshot {
        val appContext = context.applicationContext
        val editor = appContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()

        // Missing or blank values keep the previously stored price and pay-until.
        response.fullVersionPrice?.trim()?.takeIf(String::isNotBlank)?.let { price ->
            editor.putString(KEY_FULL_VERSION_PRICE, price)
        }
        response.payUntil?.trim()?.takeIf(String::isNotBlank)?.let { payUntil ->
            editor.putString(KEY_PAY_UNTIL, payUntil)
        }
        // The code only ever sets this flag and never clears it, so a later TRIAL reply cannot
        // downgrade a full licence.
        if (response.appExists && response.mode == LicenseServerMode.FULL) {
            editor.putBoolean(KEY_FULL_VERSION, true)
        }
        editor.apply()
        return current(appContext)
    }

    @Synchronized
    fun markFullVersion(context: Context): LicenseSnapshot {
        val appContext = context.applicationContext
        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FULL_VERSION, true)
            .apply()
        return current(appContext)
    }

    /**
     * Goes through initialize, so the id is created or upgraded on demand.
     */
    fun appId(context: Context): String = initialize(context).appId

    // 12-character id: Base64 of the first 9 bytes of SHA-256 over package name and ANDROID_ID.
    private fun createAppId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            .orEmpty()
            .ifBlank { "${context.packageName}-android-id-unavailable" }
        val seed = "${context.packageName}|$androidId"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(seed.toByteArray(Charsets.UTF_8))
        // These flags avoid '+', '/', '=' and line breaks, so the result stays at 12 characters.
        return Base64.encodeToString(
            digest.copyOfRange(0, 9),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
    }
}
