/*
 * Lists four icons for group actions: Plus, Delete, Edit and Dropdown.
 */
package eu.dorretix.surveillancelauncher

enum class GroupActionIcon { Plus, Delete, Edit, Dropdown }
