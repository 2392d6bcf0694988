/*
 * Stand-in for the system's per-app language service of Android 13+ (not the real service), as a
 * Robolectric shadow of LocaleManager: Robolectric's own shadow only keeps the app's locale list,
 * while the system also applies it to the app's configuration, and an empty list returns the app
 * to the system's language. Registered for every run in src/test/resources/robolectric.properties.
 */
package eu.dorretix.surveillancelauncher.stubs

import android.app.LocaleManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager

@Implements(value = LocaleManager::class, minSdk = 33)
class SystemLocaleStandIn : ShadowLocaleManager() {
    @Implementation
    override fun setApplicationLocales(appPackageName: String, locales: LocaleList) {
        super.setApplicationLocales(appPackageName, locales)
        val resources = RuntimeEnvironment.getApplication().resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocales(if (locales.isEmpty) Resources.getSystem().configuration.locales else locales)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
