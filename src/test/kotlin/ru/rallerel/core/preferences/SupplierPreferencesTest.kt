/*
 * Checks SupplierPreferences against an in-memory store. With nothing stored, autoeuro and
 * autopiter are on, and autoliga and unknown ids are off. A new instance reads values written
 * through the property or straight into the store.
 */
package ru.rallerel.core.preferences

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SupplierPreferencesTest {
    private class MapStore : SupplierPreferencesStore {
        /**
         * An absent key reads as null, so the first check sees only the defaults.
         */
        val values = mutableMapOf<String, Boolean>()
        override fun readBoolean(key: String) = values[key]
        override fun writeBoolean(key: String, value: Boolean) { values[key] = value }
    }

    @Test
    fun defaultsThenStoredValues() {
        val store = MapStore()
        val preferences = SupplierPreferences(store)
        assertEquals(listOf(true, true, false, false), listOf("AutoEuro", "autopiter", "autoliga", "other").map(preferences::isEnabled))

        preferences.autoligaEnabled = true
        store.values[SupplierPreferences.AUTOEURO_ENABLED_KEY] = false
        val reloaded = SupplierPreferences(store)
        assertTrue(reloaded.isEnabled("autoliga"))
        assertFalse(reloaded.isEnabled("autoeuro"))
    }
}
