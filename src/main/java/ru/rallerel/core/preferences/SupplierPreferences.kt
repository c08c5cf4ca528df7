/*
 * Holds on/off switches for three suppliers, backed by a SupplierPreferencesStore. Each flag is
 * read once at construction and falls back to a default when the store returns null. Every
 * assignment updates the in-memory field first and then writes the value to the store. isEnabled
 * matches a supplier id case-insensitively to one of these flags.
 */
package ru.rallerel.core.preferences

class SupplierPreferences(
    private val store: SupplierPreferencesStore,
) {
    /**
     * Defaults to true when nothing is stored, while autoligaEnabled below defaults to false.
     */
    var autoEuroEnabled: Boolean = store.readBoolean(AUTOEURO_ENABLED_KEY) ?: true
        set(value) {
            field = value
            store.writeBoolean(AUTOEURO_ENABLED_KEY, value)
        }

    var autopiterEnabled: Boolean = store.readBoolean(AUTOPITER_ENABLED_KEY) ?: true
        set(value) {
            field = value
            store.writeBoolean(AUTOPITER_ENABLED_KEY, value)
        }

    var autoligaEnabled: Boolean = store.readBoolean(AUTOLIGA_ENABLED_KEY) ?: false
        set(value) {
            field = value
            store.writeBoolean(AUTOLIGA_ENABLED_KEY, value)
        }

    /**
     * An unknown id gives false, so "AutoEuro" matches but "auto-euro" does not.
     */
    fun isEnabled(supplierID: String): Boolean =
        when (supplierID.lowercase()) {
            "autoeuro" -> autoEuroEnabled
            "autopiter" -> autopiterEnabled
            "autoliga" -> autoligaEnabled
            else -> false
        }

    companion object {
        const val AUTOEURO_ENABLED_KEY = "supplier.autoeuro.enabled"
        const val AUTOPITER_ENABLED_KEY = "supplier.autopiter.enabled"
        const val AUTOLIGA_ENABLED_KEY = "supplier.autoliga.enabled"
    }
}
