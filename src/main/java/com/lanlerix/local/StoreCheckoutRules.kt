/*
 * Checks checkout options and subscription offer phases before a store purchase starts. selection
 * returns a Selection only when the build flag is on, the options hold exactly the three expected
 * keys with checkoutEnabled true, the account token normalizes through StoreReceiptRules.account,
 * and the offer key fits the key pattern. monthly accepts a phase list only when it ends in an
 * endless monthly phase. phaseMap turns one phase into a map of the shape the phases are described
 * in.
 */
package com.lanlerix.local

object StoreCheckoutRules {
    const val BUILD_ENABLED = false
    const val INTERRUPTED = "The store operation stopped because the app left the foreground. Check existing purchases before retrying."
    data class Selection(val account: String, val offerKey: String)
    fun selection(options: Map<String, Any?>, buildEnabled: Boolean): Selection? {
        if (!buildEnabled || options.keys != setOf("accountToken", "offerKey", "checkoutEnabled") ||
            options["checkoutEnabled"] != true) return null
        val account = StoreReceiptRules.account(options["accountToken"] as? String) ?: return null
        val key = options["offerKey"] as? String ?: return null
        /**
         * This allows any 36 characters of lowercase hex and hyphens, so an uppercase key returns
         * null.
         */
        if (!Regex("^[a-f0-9-]{36}$").matches(key)) return null
        return Selection(account, key)
    }
    data class Phase(
        val period: String,
        val recurrence: Int,
        val cycles: Int,
        val micros: Long,
        val price: String,
        val currency: String,
    )
    fun monthly(phases: List<Phase>, installments: Boolean): Boolean {
        /**
         * Installment offers, empty lists and lists of more than ten phases are refused before any
         * phase is looked at.
         */
        if (installments || phases.isEmpty() || phases.size > 10) {
            return false
        }
        val expected = phases.last()
        /**
         * The last phase sets the rules for the rest: recurrence 1 with zero cycles and a positive
         * price, billed every P1M.
         */
        if (expected.period != "P1M" || expected.recurrence != 1 || expected.cycles != 0 || expected.micros <= 0) {
            return false
        }
        phases.forEachIndexed { index, phase ->
            // Every phase before the final monthly one must be finite or a single-use trial.
            val recurrenceOk = if (index < phases.lastIndex) {
                // A phase with recurrence 2 and 3 cycles passes, while 121 cycles fails; a phase
                // with recurrence 3 passes only with 0 or 1 cycles.
                phase.recurrence == 2 && phase.cycles in 1..<121 || phase.recurrence == 3 && phase.cycles in 0..<2
            } else {
                true
            }
            // Periods such as P1M or P14D pass, but P0M and P10000D fail. Every phase must use the
            // last phase's currency.
            if (!Regex("^P[1-9][0-9]{0,3}[DWMY]$").matches(phase.period) || phase.micros < 0 || phase.micros > 1_000_000_000_000L ||
                !Regex("^[A-Z]{3}$").matches(phase.currency) || phase.currency != expected.currency ||
                phase.price.isBlank() || phase.price.length > 120 || phase.price.any { it < ' ' } || !recurrenceOk
            ) {
                return false
            }
        }
        return true
    }
    /**
     * Micros become a Double. Within the 1e12 cap that monthly checks, the conversion is exact.
     */
    fun phaseMap(phase: Phase) = mapOf(
        "billingPeriod" to phase.period,
        "recurrenceMode" to phase.recurrence,
        "billingCycleCount" to phase.cycles,
        "priceAmountMicros" to phase.micros.toDouble(),
        "formattedPrice" to phase.price,
        "currencyCode" to phase.currency,
    )
}
