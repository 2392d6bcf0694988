/*
 * Names the reasons a camera group name can be rejected.
 */
package eu.dorretix.surveillancelauncher

enum class CameraGroupNameProblem { EMPTY, DUPLICATE }
