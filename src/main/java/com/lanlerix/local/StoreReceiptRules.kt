/*
 * Checks receipt-restore requests and builds receipt maps from store purchases. account is shared
 * by both steps and by StoreCheckoutRules, so accounts compare in one canonical lowercase form.
 * request checks the option map, and receipt then matches a single purchase against that request.
 */
package com.lanlerix.local

import java.security.NoSuchAlgorithmException

object StoreReceiptRules {
    data class Request(val account: String, val products: Set<String>)
    fun account(value: String?): String? {
        /**
         * The regex requires the 8-4-4-4-12 hex form before parsing. UUID.toString lowercases, so
         * "ABCD…" and "abcd…" normalize to the same account.
         */
        if (value?.matches(Regex("^[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}$")) != true) return null
        return try {
            java.util.UUID.fromString(value).toString()
        } catch (_: Exception) {
            null
        }
    }
    fun request(options: Map<String, Any?>): Request? {
        val account = account(options["accountToken"] as? String) ?: return null
        val products = options["productIds"] as? List<*> ?: return null
        // The options must hold exactly these three keys. userInitiated only has to be a Boolean,
        // and its value is not used.
        if (options.keys != setOf("accountToken", "productIds", "userInitiated") || options["userInitiated"] !is Boolean ||
            products.isEmpty() || products.size > 100
        ) return null
        // Each product ID must be non-blank, at most 256 characters, and free of control
        // characters below a space.
        if (!products.all { it is String && it.isNotBlank() && it.length <= 256 && it.all { char -> char >= ' ' } }) return null
        val values = products.filterIsInstance<String>().toSet()
        // Duplicates shrink the set: ["a","a"] gives size 1 against 2, so null.
        return if (values.size == products.size) Request(account, values) else null
    }
    @Throws(NoSuchAlgorithmException::class)
    fun receipt(
        request: Request,
        owner: String?,
        products: List<String>,
        quantity: Int,
        state: String,
        purchasedAtMillis: Long,
        token: String,
    ): Map<String, Any?>? {
        // Ownership mismatches and other non-matching purchases return null rather than throwing.
        if (account(owner) != request.account || products.size != 1 || products[0] !in request.products ||
            quantity != 1 || state !in setOf("purchased", "pending")
        ) return null
        // A bad token or a non-positive timestamp throws IllegalArgumentException instead of
        // returning null.
        require(token.isNotBlank() && token.length <= 4096 && token.none { it < ' ' } && purchasedAtMillis > 0)
        val evidence = token
        // The id is 64 lowercase hex characters, so the same token always yields the same id.
        val identifier = java.security.MessageDigest.getInstance("SHA-256")
            .digest(evidence.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return mapOf(
            "id" to identifier,
            "productId" to products[0],
            "accountToken" to request.account,
            "state" to state,
            "purchasedAt" to purchasedAtMillis / 1000.0,
            "evidence" to evidence,
        )
    }
}
