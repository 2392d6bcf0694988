/*
 * Stores and applies an app language choice, limited to the six supported tags. On Android 13
 * (TIRAMISU) and later, the system LocaleManager holds and applies the choice. On older versions
 * the tag is kept in a private SharedPreferences file. There, wrap gives contexts that locale and
 * sets the process default, applyToApplication updates the application resources, and setLanguage
 * recreates the current activity. setLanguage writes the preference on every version.
 */
package eu.dorretix.surveillancelauncher

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

object AppLanguageManager {
    private const val PREFERENCES = "app_language"
    private const val KEY_LANGUAGE_TAG = "language_tag"

    val supportedLanguageTags: List<String> = listOf("en", "de", "ru", "es", "it", "fr")

    /**
     * Only the first application locale is read; an empty list or an unsupported tag gives null,
     * meaning no app-specific choice.
     */
    fun selectedLanguageTag(context: Context): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(LocaleManager::class.java)
                ?.applicationLocales
                ?.takeIf { !it.isEmpty }
                ?.get(0)
                ?.language
                ?.normalize()
        } else {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE_TAG, null)
                ?.normalize()
        }
    }

    /**
     * A null or unsupported tag, such as "pt", normalizes to null. That clears the stored string
     * and, on newer systems, sets an empty locale list.
     */
    fun setLanguage(context: Context, languageTag: String?) {
        val normalizedTag = languageTag?.normalize()
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE_TAG, normalizedTag)
            .apply()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(LocaleManager::class.java)
                ?.applicationLocales = if (normalizedTag == null) {
                LocaleList.getEmptyLocaleList()
            } else {
                LocaleList.forLanguageTags(normalizedTag)
            }
        } else {
            applyToApplication(context.applicationContext)
            // Recreating lets the activity rebuild through wrap with the new locale; if no
            // Activity is found, only the application resources change.
            findActivity(context)?.recreate()
        }
    }

    fun wrap(base: Context): Context {
        // Newer systems apply the locale themselves, so the base context is used unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return base
        val languageTag = selectedLanguageTag(base) ?: return base
        val locale = Locale.forLanguageTag(languageTag)
        Locale.setDefault(locale)
        val configuration = Configuration(base.resources.configuration).apply {
            setLocale(locale)
        }
        return base.createConfigurationContext(configuration)
    }

    fun applyToApplication(applicationContext: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
        val locale = selectedLanguageTag(applicationContext)
            ?.let(Locale::forLanguageTag)
            // The system's own locale: wrap set the process default to the earlier choice.
            ?: Resources.getSystem().configuration.locales[0]
        val resources = applicationContext.resources
        val configuration = Configuration(resources.configuration).apply {
            setLocale(locale)
        }
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /**
     * For example "de-AT" gives "de", "FR" gives "fr", and "pt" gives null because it is not in
     * supportedLanguageTags.
     */
    private fun String.normalize(): String? =
        Locale.forLanguageTag(this).language.lowercase(Locale.ROOT)
            .takeIf { it in supportedLanguageTags }

    /**
     * Follows baseContext through the wrapper chain until it finds an Activity or reaches a
     * context that is not a ContextWrapper.
     */
    internal fun findActivity(context: Context): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
