/*
 * Runs three helpers under Robolectric with fixed input and checks their output: the installed-app
 * list, the legal-text HTML conversion and the purchase URL. The first test fills the shadow
 * package manager with launcher entries before it loads the list.
 */
package eu.dorretix.surveillancelauncher

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Rules the Apps, legal document and purchase screens rest on. */
@RunWith(RobolectricTestRunner::class)
class ShellScreensTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun installedAppsAreListedOnceByLabelWithALaunchIntentForTheirActivity() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        fun add(packageName: String, label: String) = shadowOf(context.packageManager).addResolveInfoForIntent(
            launcher,
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    this.packageName = packageName
                    name = "$packageName.Main"
                    applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
                }
                nonLocalizedLabel = label
            },
        )
        add("com.example.zeta", "Zeta")
        add("com.example.alpha", "alpha")
        // A second, identical alpha entry; the label assertion expects alpha to be listed only
        // once.
        add("com.example.alpha", "alpha")

        // The filter drops every package outside com.example., so the assertions see only the
        // entries added here.
        val apps = runBlocking { loadInstalledApps(context) }.filter { it.packageName.startsWith("com.example.") }

        // Expects alphabetical order that ignores case: plain code-point order would put "Zeta"
        // first, since Z (0x5A) is below a (0x61).
        assertEquals(listOf("alpha", "Zeta"), apps.map { it.label })
        val intent = apps.first().launchIntent
        assertEquals(ComponentName("com.example.alpha", "com.example.alpha.Main"), intent.component)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun legalHtmlKeepsBulletsBoldAndLinks() {
        val text = htmlToAnnotatedString(
            "<p>See <a href=\"https://example.org/terms\">terms</a> and <b>rules</b>:</p><ul><li>One</li><li>Two</li></ul>",
        )

        // Expects each li to become its own line, a bullet U+2022 and two spaces before the item,
        // after the paragraph that ends in ":"; on failure the message prints the whole text.
        assertTrue(text.text, text.text.endsWith(":\n\u2022  One\n\u2022  Two"))
        // Exactly one "URL" annotation is expected, and its range must cover just the link's text.
        val link = text.getStringAnnotations("URL", 0, text.length).single()
        assertEquals("https://example.org/terms", link.item)
        assertEquals("terms", text.text.substring(link.start, link.end))
        // Exactly one span must be bold, and it must cover just the b element's text.
        val bold = text.spanStyles.single { it.item.fontWeight == FontWeight.Bold }
        assertEquals("rules", text.text.substring(bold.start, bold.end))
    }

    @Test
    fun purchaseUrlAddsEncodedParametersAfterTheExistingQuery() {
        // Expects the new parameters after the existing ref=tv, joined with &, and the space in
        // "My App" encoded as %20, not +.
        assertEquals(
            "https://shop.example/buy?ref=tv&app_name=My%20App&app_id=surv&device_id=AB12CD34EF56&lang=de",
            buildPurchaseQrUrl("https://shop.example/buy?ref=tv", "My App", "surv", "AB12CD34EF56", "de"),
        )
    }
}
