/*
 * Describes one camera model's streams as URL templates and fills them in with a camera's address,
 * port and credentials. Both public URL methods delegate to resolve and differ only in which
 * template they pass. Credentials are percent-encoded as UTF-8 bytes before they are substituted.
 */
package eu.dorretix.surveillancelauncher

data class CameraStreamProfile(
    val id: String,
    val manufacturer: String,
    val model: String,
    val mainStreamUrlTemplate: String,
    val subStreamUrlTemplate: String,
    val defaultPort: Int = 554
) {
    /** Manufacturer and model joined by a space, skipping blank parts. */
    val displayName: String
        get() = listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /** Main stream url built from the template and concrete camera data. */
    fun mainStreamUrl(
        ipAddress: String,
        port: Int,
        username: String = "",
        password: String = ""
    ): String = resolve(
        template = mainStreamUrlTemplate,
        ipAddress = ipAddress,
        port = port,
        username = username,
        password = password
    )

    /** Sub stream url built from the template and concrete camera data. */
    fun subStreamUrl(
        ipAddress: String,
        port: Int,
        username: String = "",
        password: String = ""
    ): String = resolve(
        template = subStreamUrlTemplate,
        ipAddress = ipAddress,
        port = port,
        username = username,
        password = password
    )

    private fun resolve(
        template: String,
        ipAddress: String,
        port: Int,
        username: String,
        password: String
    ): String {
        val encodedUser = username.encodeForUrlUserInfo()
        val encodedPassword = password.encodeForUrlUserInfo()
        // A blank user name drops the whole credential part, even when a password is given.
        val authentication = if (username.isBlank()) {
            ""
        } else {
            "$encodedUser:$encodedPassword@"
        }

        // The combined placeholder is replaced first so that a blank user leaves nothing behind;
        // replacing {username} and {password} alone would leave ":@". Matching ignores case, so
        // "{IP}" is also filled.
        return template.trim().replace(AUTHENTICATION_PLACEHOLDER, authentication, ignoreCase = true)
            .replace("{username}", encodedUser, ignoreCase = true)
            .replace("{password}", encodedPassword, ignoreCase = true)
            .replace("{ip}", ipAddress.trim(), ignoreCase = true)
            .replace("{port}", port.toString(), ignoreCase = true)
    }

    private fun String.encodeForUrlUserInfo(): String = buildString {
        // Masking with 0xff turns Kotlin's signed bytes into 0..255, so multi-byte characters are
        // encoded byte by byte, for example "é" becomes "%C3%A9".
        for (byte in toByteArray(Charsets.UTF_8).map { it.toInt() and 0xff }) {
            val character = byte.toChar()
            // Only unreserved ASCII stays as it is; any byte of 128 or more never matches these
            // ranges.
            val safe = character in 'a'..'z' ||
                character in 'A'..'Z' ||
                character in '0'..'9' ||
                character == '-' ||
                character == '.' ||
                character == '_' ||
                character == '~'

            if (safe) {
                append(character)
            } else {
                append('%')
                // The high and low nibbles give two uppercase hex digits, for example '@' (0x40)
                // becomes "%40".
                append(HEX_DIGITS[byte ushr 4])
                append(HEX_DIGITS[byte and 0x0f])
            }
        }
    }

    private companion object {
        const val AUTHENTICATION_PLACEHOLDER = "{username}:{password}@"
        const val HEX_DIGITS = "0123456789ABCDEF"
    }
}
