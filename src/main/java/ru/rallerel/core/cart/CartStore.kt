/*
 * Reads and writes the cart's serialized form as a single string.
 */
package ru.rallerel.core.cart

interface CartStore {
    fun read(): String?
    fun write(value: String)
}
