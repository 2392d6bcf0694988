/*
 * Names the two kinds of file operation: copying and moving.
 */
package eu.dorretix.surveillancelauncher

internal enum class FileOperationKind { COPY, MOVE }
