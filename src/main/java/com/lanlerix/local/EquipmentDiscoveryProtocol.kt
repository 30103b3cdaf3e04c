/*
 * Holds a fixed list of register-read probes, decodes the words a probe returns into an identity
 * map shaped by the probe's driver, and checks such an identity against configured devices. A
 * caller reads `count` words for a probe and passes them with that same probe to observe, which
 * rejects unlisted probes or wrong lengths and returns vendor, serial, model and probe details.
 * The result can then go to authorised, which matches the serial exactly and compares vendors
 * through canonicalVendor.
 */
package com.lanlerix.local

object EquipmentDiscoveryProtocol {

    /**
     * driver picks the decoding branch in observe, and count must equal the number of words handed
     * to it.
     */
    data class Probe(
        val driver: String,
        val port: Int,
        val unit: Int,
        val function: Int,
        val start: Int,
        val count: Int,
    )

    /**
     * observe only accepts probes equal to an entry here, by data-class equality; the three
     * sunspec entries differ only in port or unit and share one decoding.
     */
    val probes = listOf(
        Probe("deye", 502, 1, 3, 0, 25),
        Probe("sungrow", 502, 1, 4, 4989, 13),
        Probe("goodwe", 502, 247, 3, 35003, 18),
        Probe("huawei", 502, 0, 3, 30000, 25),
        Probe("fronius-api", 80, 0, 0, 0, 0),
        Probe("sunspec", 502, 1, 3, 40000, 69),
        Probe("sunspec", 502, 126, 3, 40000, 69),
        Probe("sunspec", 1502, 1, 3, 40000, 69),
    )

    fun canonicalVendor(raw: String): String {
        /**
         * Unknown names fall through normalised, e.g. " SMA Solar Technology AG " becomes "sma"
         * via the map, while "Deye" becomes "deye".
         */
        val key = raw.trim().lowercase()
        val known = mapOf(
            "fronius international gmbh" to "fronius",
            "sma solar technology ag" to "sma",
            "solaredge technologies" to "solaredge",
            "goodwe technologies co., ltd." to "goodwe",
        )
        return known[key] ?: key
    }

    // Decodes big-endian 16-bit registers as NUL-terminated printable ASCII; padding after the
    // terminator may only be NUL or space.
    fun text(words: List<Int>): String? {
        if (words.any { it !in 0..0xFFFF }) return null
        // Each word yields its high byte then its low byte, so 0x4142 gives 0x41, 0x42.
        val bytes = words.flatMap { listOf(it ushr 8, it and 0xFF) }
        // With no NUL the whole byte run is the text.
        val end = bytes.indexOf(0).takeIf { it >= 0 } ?: bytes.size
        if (bytes.drop(end).any { it != 0 && it != 32 }) return null
        if (bytes.take(end).any { it !in 32..126 }) return null
        // Surrounding spaces are trimmed, so text that is empty or all spaces gives null.
        return bytes.take(end).map { it.toChar() }.joinToString("").trim().ifBlank { null }
    }

    fun observe(words: List<Int>, probe: Probe): Map<String, Any?>? {
        if (probe !in probes || words.size != probe.count) return null
        if (words.any { it !in 0..0xFFFF }) return null
        val vendor: String
        val serial: String
        val model: String
        // Only the sunspec and goodwe branches set firmware; other results carry no firmware key.
        var firmware: String? = null
        when (probe.driver) {
            "deye" -> {
                serial = text(words.subList(3, 8)) ?: return null
                // Five words give at most ten characters, so this demands a full, untrimmed
                // ten-character serial.
                if (serial.length != 10) return null
                // && binds tighter than ||, so this accepts two separate pairs of word 0 and word
                // 2 values.
                val identity = words[0] in listOf(0x0005, 0x0500)
                    && words[2] == 0x0104 ||
                    words[0] in listOf(0x0003, 0x0300) && words[2] == 0x0201
                if (!identity) return null
                vendor = "Deye"
                // Values print in decimal, e.g. 0x0500 and 0x0104 give "Deye model 1280, protocol
                // 260".
                model = "Deye model ${words[0]}, protocol ${words[2]}"
            }
            "sungrow" -> {
                serial = text(words.subList(0, 10)) ?: return null
                model = mapOf(
                    0x0D17 to "SH3.0RS", 0x0D0D to "SH3.6RS", 0x0D18 to "SH4.0RS",
                    0x0D0F to "SH5.0RS", 0x0D10 to "SH6.0RS", 0x0D1A to "SH8.0RS",
                    0x0D1B to "SH10RS", 0x0E00 to "SH5.0RT", 0x0E01 to "SH6.0RT",
                    0x0E02 to "SH8.0RT", 0x0E03 to "SH10RT",
                    0x0E0C to "SH5.0RT-V112", 0x0E0D to "SH6.0RT-V112",
                    0x0E0E to "SH8.0RT-V112", 0x0E0F to "SH10RT-V112",
                    0x0E08 to "SH5.0RT-V122", 0x0E09 to "SH6.0RT-V122",
                    0x0E0A to "SH8.0RT-V122", 0x0E0B to "SH10RT-V122",
                    0x0E10 to "SH5.0RT-20", 0x0E11 to "SH6.0RT-20",
                    0x0E12 to "SH8.0RT-20", 0x0E13 to "SH10RT-20",
                )[words[10]] ?: return null
                // Models whose name contains "RS" need word 12 to be 0; all others need 1 or 2.
                if (model.contains("RS")) {
                    if (words[12] != 0) return null
                } else if (words[12] !in 1..2) {
                    return null
                }
                vendor = "Sungrow"
            }
            "sunspec" -> {
                // "SunS" marker followed by common model 1 of length 65 or 66
                if (words[0] != 0x5375 || words[1] != 0x6E53 ||
                    words[2] != 1 || words[3] !in listOf(65, 66)
                ) return null
                if (words[68] !in 1..247 && words[68] != 0xFFFF) return null
                // A missing firmware text is tolerated, but vendor, model and serial must all
                // decode.
                vendor = text(words.subList(4, 20)) ?: return null
                model = text(words.subList(20, 36)) ?: return null
                firmware = text(words.subList(44, 52))
                serial = text(words.subList(52, 68)) ?: return null
            }
            "goodwe" -> {
                serial = text(words.subList(0, 8)) ?: return null
                model = text(words.subList(8, 13)) ?: return null
                // Firmware is the raw decimal values of words 13 and 16, not decoded text.
                firmware = "DSP:${words[13]}; ARM:${words[16]}"
                vendor = "GoodWe"
            }
            "huawei" -> {
                model = text(words.subList(0, 15)) ?: return null
                if (!model.startsWith("SUN2000-")) return null
                serial = text(words.subList(15, 25)) ?: return null
                vendor = "Huawei"
            }
            else -> return null
        }
        // The qualification flags always start false; firmware is added only when a branch
        // produced one.
        return mutableMapOf<String, Any?>(
            "vendor" to vendor,
            "serial" to serial,
            "model" to model,
            "driver" to probe.driver,
            "port" to probe.port,
            "unitId" to probe.unit,
            "functionCode" to probe.function,
            "identityStart" to probe.start,
            "identityWords" to words,
            "identityObserved" to true,
            "telemetryQualified" to false,
            "automaticSetupQualified" to false,
        ).apply { firmware?.let { put("firmware", it) } }
    }

    fun authorised(observation: Map<String, Any?>, devices: List<Map<String, String>>): Boolean {
        // An observation lacking a string vendor or serial is never authorised.
        val vendor = observation["vendor"] as? String ?: return false
        val serial = observation["serial"] as? String ?: return false
        return devices.any {
            // "GoodWe" from observe matches a device listed as "GoodWe Technologies Co., Ltd."
            // because both canonicalise to "goodwe".
            it["serial"] == serial && canonicalVendor(it["vendor"].orEmpty()) == canonicalVendor(vendor)
        }
    }
}
