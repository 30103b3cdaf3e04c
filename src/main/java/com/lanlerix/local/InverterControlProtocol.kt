/*
 * Checks that a command and its committed permit agree on a single inverter setting write to
 * register 108, and builds and checks the exact Modbus TCP frames for that write. target turns a
 * command map into a Target, permit cross-checks the permit against the expected device state and
 * returns a Permit, and identity ties a 25-word identity read to the serial. prepare decides from
 * a fresh 94-word read whether a write is still needed; readRequest, writeRequest and verifyAck
 * produce and match the bytes. Any mismatch throws IllegalArgumentException.
 */
package com.lanlerix.local

import java.nio.ByteBuffer

object InverterControlProtocol {
    data class Target(
        val host: String,
        val serial: String,
        val targetAmps: Int,
        val maximum: Int,
        val ip: String,
        val mask: String
    )
    /**
     * before holds the 94 approved settings words and identity the 25 identity words; expires is
     * in the same time unit as the now passed to permit.
     */
    data class Permit(
        val id: String,
        val target: Target,
        val expires: Double,
        val before: List<Int>,
        val identity: List<Int>
    )

    // Accepts only finite numbers that hold an exact integer value.
    private fun asInt(value: Any?): Int {
        require(value is Number)
        val number = value.toDouble()
        /**
         * Rejects 2.5 and NaN; 3e10 fails too, because toInt saturates to Int.MAX_VALUE, which no
         * longer equals the double.
         */
        require(number.isFinite() && number == number.toInt().toDouble())
        return number.toInt()
    }

    fun words(value: Any?, n: Int): List<Int> {
        require(value is List<*> && value.size == n)
        // Each element must fit one unsigned 16-bit register.
        return value.map { asInt(it).also { require(it in 0..0xFFFF) } }
    }

    private fun string(m: Map<String, Any?>, key: String): String =
        requireNotNull(m[key] as? String) { "Missing command $key" }

    private fun asStringMap(value: Any?): Map<String, Any?> {
        require(value is Map<*, *> && value.keys.all { it is String })
        @Suppress("UNCHECKED_CAST")
        return value as Map<String, Any?>
    }

    fun target(m: Map<String, Any?>): Target {
        require(m["profile"] == "deye-p3-v105.1" && m["productId"] == "0_5411_1")
        val serial = string(m, "serial")
        require(serial.matches(Regex("[A-Z0-9]{10}")))
        val maximum = asInt(m["maximumAmps"])
        val target = asInt(m["targetAmps"])
        // maximum must fit an unsigned register word, and target lies between 1 and maximum.
        require(maximum in 1..<65536 && target in 1..maximum)
        val network = asStringMap(m["network"])
        val host = string(m, "host")
        val ip = string(network, "ip")
        val mask = string(network, "mask")
        require(ReadProtocol.privateHost(host) && ReadProtocol.privateHost(ip))
        // The mask is only checked for characters and a 7 to 15 length, the length range of
        // dotted-quad text.
        require(mask.matches(Regex("[0-9.]{7,15}")))
        return Target(host, serial, target, maximum, ip, mask)
    }

    fun expiry(value: Any?, now: Double, maximum: Double): Double {
        require(value is Number)
        val expires = value.toDouble()
        // With now 100 and maximum 10.5, values above 100 up to 110.5 pass.
        require(expires.isFinite() && expires > now && expires <= now + maximum)
        return expires
    }

    // Words 3..7 hold the serial number as big-endian ASCII pairs.
    fun identity(v: List<Int>, serial: String) {
        require(v.size == 25 && v.all { it in 0..0xFFFF })
        // Word 0 may be 5 in either byte of the word, and word 2 must be exactly 260.
        require(v[0] in listOf(5, 0x500) && v[2] == 260)
        val ascii = buildList {
            for (word in v.subList(3, 8)) {
                add((word ushr 8).toByte()); add(word.toByte())
            }
        }.toByteArray().toString(Charsets.US_ASCII)
        // Five words decode to ten characters, so this only passes for a ten-character serial such
        // as target accepts.
        require(ascii == serial)
    }

    fun after(before: List<Int>, target: Int): List<Int> {
        require(before.size == 94 && before.all { it in 0..0xFFFF })
        // The block starts at register 98 (reads 98+80 and 178+14), so index 10 is register 108,
        // the one writeRequest sets.
        return before.toMutableList().also { it[10] = target }
    }

    fun prepare(before: List<Int>, observed: List<Int>, current: Int, target: Int): Boolean {
        val expected = after(before, target)
        // The live block may be unchanged or already hold the target; any other difference aborts.
        require(observed == before || observed == expected)
        require(current == observed[10])
        // Returns false when the target is already set, so a rerun sends no second write.
        return current != target
    }

    fun permit(input: Map<String, Any?>, now: Double): Permit {
        val permit = asStringMap(input["permit"])
        val expected = asStringMap(input["expected"])
        val target = this.target(expected)
        require(permit["state"] == "COMMITTED" && permit["deliveryAllowed"] == true)
        for ((key, value) in mapOf(
            "host" to target.host,
            "serial" to target.serial,
            "profile" to "deye-p3-v105.1",
            "productId" to "0_5411_1"
        )) require(permit[key] == value)
        // Values go through asInt, so 502.0 in the permit matches 502.
        for ((key, value) in mapOf(
            "unitId" to 1,
            "port" to 502,
            "register" to 108,
            "functionCode" to 16,
            "targetAmps" to target.targetAmps,
            "maximumAmps" to target.maximum
        )) require(asInt(permit[key]) == value)
        val id = string(permit, "id")
        require(id.matches(Regex("[A-Za-z0-9:_-]{1,128}")))
        val before = words(permit["approvedBefore"], 94)
        // The approved snapshot must equal the expected settings block exactly.
        require(words(expected["settingsWords"], 94) == before)
        val identity = words(expected["identityWords"], 25)
        this.identity(identity, target.serial)
        return Permit(id, target, expiry(permit["expiresAt"], now, 10.5), before, identity)
    }

    // Modbus TCP "read holding registers" frame for unit 1.
    fun readRequest(tid: Int, start: Int, count: Int): ByteArray {
        // 98+80 ends at 178, so the second and third windows read the contiguous 94-word settings
        // block from 98 to 191.
        require(start to count in setOf(0 to 25, 98 to 80, 178 to 14, 108 to 1))
        require(tid in 0..0xFFFF)
        // Length 6 counts the unit id plus five PDU bytes: function 3, start and count.
        return ByteBuffer.allocate(12).putShort(tid.toShort()).putShort(0)
            .putShort(6).put(1).put(3).putShort(start.toShort()).putShort(count.toShort()).array()
    }

    // Modbus TCP "write multiple registers" frame setting register 108.
    fun writeRequest(tid: Int, target: Int): ByteArray {
        require(tid in 0..0xFFFF && target in 1..0xFFFF)
        // Length 9 counts unit, function, address, quantity, byte count 2 and the two value bytes.
        return ByteBuffer.allocate(15).putShort(tid.toShort()).putShort(0)
            .putShort(9).put(1).put(16).putShort(108).putShort(1).put(2).putShort(target.toShort()).array()
    }

    fun verifyAck(raw: ByteArray, tid: Int) {
        // A normal function 16 reply echoes register 108 and quantity 1; an exception reply or any
        // other byte fails the comparison.
        val expected = ByteBuffer.allocate(12).putShort(tid.toShort()).putShort(0)
            .putShort(6).put(1).put(16).putShort(108).putShort(1).array()
        require(raw.contentEquals(expected))
    }
}
