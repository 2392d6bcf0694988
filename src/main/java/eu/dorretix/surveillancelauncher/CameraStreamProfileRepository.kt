/*
 * Reads camera stream profiles from a bundled XML resource and returns them de-duplicated and
 * sorted. load walks the pull parser and hands each camera start tag to parseProfile, which checks
 * the attributes and fills in defaults.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

class CameraStreamProfileRepository(private val context: Context) {
    fun load(): List<CameraStreamProfile> {
        // Any exception while opening or parsing the resource gives an empty list, so no partial
        // result is returned.
        val parsedProfiles = runCatching {
            val parser = context.resources.getXml(R.xml.camera_stream_profiles)
            try {
                val result = mutableListOf<CameraStreamProfile>()
                var event = parser.eventType

                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && parser.name == CAMERA_TAG) {
                        parseProfile(parser)?.let { result.add(it) }
                    }
                    event = parser.next()
                }
                result
            } finally {
                parser.close()
            }
        }.getOrDefault(emptyList())

        // For a repeated id, distinctBy keeps the first profile in document order. Sorting is by
        // manufacturer, then by model, ignoring case.
        return parsedProfiles
            .distinctBy { it.id }
            .sortedWith(
                compareBy(
                    { it.manufacturer.lowercase(Locale.ROOT) },
                    { it.model.lowercase(Locale.ROOT) }
                )
            )
    }

    private fun parseProfile(parser: XmlPullParser): CameraStreamProfile? {
        val manufacturer = parser.attribute(MANUFACTURER_ATTRIBUTE)
        val model = parser.attribute(MODEL_ATTRIBUTE)
        val mainUrl = parser.attribute(MAIN_STREAM_ATTRIBUTE)
        val subUrl = parser.attribute(SUB_STREAM_ATTRIBUTE)

        // A profile needs a manufacturer, a model and at least one of the two stream templates.
        if (manufacturer.isBlank() || model.isBlank()) return null
        if (mainUrl.isBlank() && subUrl.isBlank()) return null

        // Without an id, one is derived. For example, "Acme" and "IP Cam 2" give "acme-ip-cam-2".
        val id = parser.attribute(ID_ATTRIBUTE).ifBlank {
            "$manufacturer-$model"
                .lowercase(Locale.ROOT)
                .replace(Regex("[^a-z0-9]+"), "-")
                .trim('-')
        }
        // A derived id can still be blank when both names hold no letters or digits, as with "!!"
        // and "??".
        if (id.isBlank()) return null

        // A missing, non-numeric or out-of-range value such as "0" or "70000" falls back to 554.
        val port = parser.attribute(PORT_ATTRIBUTE)
            .toIntOrNull()
            ?.takeIf { it in 1..65535 }
            ?: 554

        return CameraStreamProfile(
            id = id,
            manufacturer = manufacturer,
            model = model,
            mainStreamUrlTemplate = mainUrl,
            subStreamUrlTemplate = subUrl,
            defaultPort = port
        )
    }

    /**
     * A missing attribute reads as an empty string, so callers only test for blank values.
     */
    private fun XmlPullParser.attribute(name: String): String =
        getAttributeValue(null, name).orEmpty().trim()

    private companion object {
        const val CAMERA_TAG = "camera"
        const val ID_ATTRIBUTE = "id"
        const val MANUFACTURER_ATTRIBUTE = "manufacturer"
        const val MODEL_ATTRIBUTE = "model"
        const val MAIN_STREAM_ATTRIBUTE = "mainStreamUrl"
        const val SUB_STREAM_ATTRIBUTE = "subStreamUrl"
        const val PORT_ATTRIBUTE = "defaultPort"
    }
}
