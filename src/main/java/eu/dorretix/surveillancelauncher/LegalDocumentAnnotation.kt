/*
 * Converts the HTML in a successful server result into styled text; blank HTML gives empty text.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.ui.text.AnnotatedString

internal fun legalDocumentToAnnotatedString(result: ServerResult<String>): AnnotatedString {
    val html = (result as ServerResult.Success<String>).value
    return if (html.isBlank()) AnnotatedString("") else htmlToAnnotatedString(html)
}
