/*
 * Names the three kinds of legal document: imprint, privacy policy, and terms and conditions.
 */
package eu.dorretix.surveillancelauncher

enum class LegalDocumentType {
    IMPRINT,
    PRIVACY_POLICY,
    TERMS_AND_CONDITIONS
}
