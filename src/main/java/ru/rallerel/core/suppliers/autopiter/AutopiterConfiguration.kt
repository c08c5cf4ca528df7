/*
 * Builds the single descriptor that registers Autopiter as a supplier: its id, display name, the
 * capabilities it offers and the two credential fields a user fills in.
 */
package ru.rallerel.core.suppliers.autopiter

import ru.rallerel.core.suppliers.SupplierCapabilities
import ru.rallerel.core.suppliers.SupplierCredentialField
import ru.rallerel.core.suppliers.SupplierDescriptor

/** Реестр-дескриптор поставщика Autopiter. */
object AutopiterConfiguration {
    /**
     * Also used as the descriptor id below.
     */
    const val SupplierID = "autopiter"
    const val ServiceURL = "https://service.autopiter.ru/v2/price"
    /**
     * ServiceURL with the WSDL query added, so the two must change together.
     */
    const val WSDLURL = "https://service.autopiter.ru/v2/price?WSDL"

    /**
     * Each credential field links a form id to the key its value is stored under; the password is
     * marked Secret.
     */
    val descriptor: SupplierDescriptor = SupplierDescriptor(
        id = SupplierID,
        displayName = "Autopiter",
        capabilities = SupplierCapabilities.Search +
            SupplierCapabilities.Crosses +
            SupplierCapabilities.Stock +
            SupplierCapabilities.Price +
            SupplierCapabilities.Delivery +
            SupplierCapabilities.Ordering +
            SupplierCapabilities.OrderStatus,
        credentialFields = listOf(
            SupplierCredentialField(
                id = "user-id",
                title = "User ID",
                kind = SupplierCredentialField.Kind.Text,
                credentialKey = "autopiter-user-id",
            ),
            SupplierCredentialField(
                id = "password",
                title = "Пароль",
                kind = SupplierCredentialField.Kind.Secret,
                credentialKey = "autopiter-password",
            ),
        ),
        requiresIPWhitelist = false,
    )
}
