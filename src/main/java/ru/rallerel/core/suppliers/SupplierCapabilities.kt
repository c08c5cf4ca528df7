/*
 * Packs a set of supplier features into one Int as bit flags, with each nonzero constant owning
 * its own bit. plus joins two sets with bitwise OR, and contains checks that all bits of its
 * argument are present.
 */
package ru.rallerel.core.suppliers

@JvmInline
value class SupplierCapabilities(val rawValue: Int) {
    /**
     * For example, Search + Price gives rawValue 1 or 8 = 9, and adding the same flag twice leaves
     * the value unchanged.
     */
    operator fun plus(capability: SupplierCapabilities): SupplierCapabilities =
        SupplierCapabilities(rawValue or capability.rawValue)

    // True when every bit of the given capability is set.
    operator fun contains(capability: SupplierCapabilities): Boolean =
        rawValue and capability.rawValue == capability.rawValue

    companion object {
        /**
         * With no bits set, None is contained in every set, but None contains only sets whose
         * rawValue is 0.
         */
        val None = SupplierCapabilities(0)
        val Search = SupplierCapabilities(1 shl 0)
        val Crosses = SupplierCapabilities(1 shl 1)
        val Stock = SupplierCapabilities(1 shl 2)
        val Price = SupplierCapabilities(1 shl 3)
        val Delivery = SupplierCapabilities(1 shl 4)
        val Ordering = SupplierCapabilities(1 shl 5)
        val OrderStatus = SupplierCapabilities(1 shl 6)
    }
}
