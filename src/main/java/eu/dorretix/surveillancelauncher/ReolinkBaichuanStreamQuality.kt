/*
 * Two stream choices, with no other members or extra data.
 */
package eu.dorretix.surveillancelauncher

enum class ReolinkBaichuanStreamQuality {
    SUBSTREAM,
    MAINSTREAM
}
