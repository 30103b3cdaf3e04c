/*
 * Validates a reply already digested into maps and, from Body.Data, builds one of two
 * observations. A reply whose Data has no Site goes to FroniusIdentity as a device list. Otherwise
 * the four Site power values and each inverter's SOC become a power-flow map. Every failed check
 * throws IllegalArgumentException, so one bad field rejects the whole reply.
 */
package com.lanlerix.local

/** Turns a digested Fronius Solar API reply into the observation that readFronius settles with. */
object FroniusPowerFlow {
    /**
     * Null stays null; a string such as "10", NaN or an infinity throws.
     */
    private fun number(value: Any?): Double? {
        if (value == null) return null
        require(value is Number && value.toDouble().isFinite())
        return value.toDouble()
    }

    fun observation(reply: Map<String, Any?>): Map<String, Any?> {
        val head = reply["Head"] as? Map<*, *> ?: throw IllegalArgumentException()
        val status = head["Status"] as? Map<*, *> ?: throw IllegalArgumentException()
        // A missing Code, or any Code but 0, rejects the reply; 0.0 also passes.
        require((status["Code"] as? Number)?.toDouble() == 0.0)
        val data = (reply["Body"] as? Map<*, *>)?.get("Data") as? Map<*, *> ?: throw IllegalArgumentException()
        val site = data["Site"]
        if (site == null) {
            // GetActiveDeviceInfo: FroniusIdentity checks its arguments and reads its devices.
            return mapOf("vendor" to "Fronius", "driver" to "identity", "devices" to FroniusIdentity.observations(reply))
        }
        require(site is Map<*, *>)
        val inverters = data["Inverters"] as? Map<*, *> ?: throw IllegalArgumentException()
        require(inverters.size <= 200)
        return mapOf(
            "vendor" to "Fronius",
            "driver" to "powerFlow",
            "Site" to listOf("P_PV", "P_Grid", "P_Load", "P_Akku").associateWith { number(site[it]) },
            "Inverters" to inverters.entries.associate { (id, inverter) ->
                require(id is String && inverter is Map<*, *>)
                id to mapOf("SOC" to number(inverter["SOC"]))
            },
        )
    }
}
