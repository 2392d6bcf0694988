/*
 * Names the three group dialogs: create, rename and delete.
 */
package eu.dorretix.surveillancelauncher

internal enum class GridGroupDialog { CREATE, RENAME, DELETE }
