/*
 * Reads and writes boolean flags by key; a null from readBoolean makes SupplierPreferences use its
 * default.
 */
package ru.rallerel.core.preferences

interface SupplierPreferencesStore {
    fun readBoolean(key: String): Boolean?
    fun writeBoolean(key: String, value: Boolean)
}
