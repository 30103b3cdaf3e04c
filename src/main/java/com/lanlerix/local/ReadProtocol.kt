/*
 * Supports Modbus TCP register reads from hosts on the local network. IPv4 parsing and
 * private-range checks decide which hosts may be contacted, request builds a read frame, and parse
 * checks a reply against the same transaction, unit, function and count before turning it into
 * 16-bit values.
 */
package com.lanlerix.local

object ReadProtocol {
    /**
     * True only for an exact listed pair: (5016, 2) passes, (5016, 1) does not.
     */
    fun sungrowInputRange(start: Int, count: Int) = start to count in listOf(
        4989 to 13, 5016 to 2, 5213 to 2, 5600 to 2,
        12999 to 26, 5630 to 1, 5241 to 1,
    )

    fun ipv4(host: String): Long? = host.split('.').takeIf { it.size == 4 }?.map { p ->
        p.toIntOrNull()?.takeIf { it in 0..255 && it.toString() == p } ?: return null
    }?.fold(0L) { acc, b -> acc shl 8 or b.toLong() }

    fun privateHost(host: String) = ipv4(host)?.let { value ->
        val a = value ushr 24; val b = value ushr 16 and 0xffL
        // Covers 10/8, 192.168/16 and 172.16/12.
        a == 10L || a == 192L && b == 168L || a == 172L && b in 16L..31L
    } ?: false

    /**
     * The 32-bit mask drops the bits a Long shift keeps above bit 31: prefix 24 gives 0xFFFFFF00.
     */
    fun mask(prefix: Int): Long =
        require(prefix in 1..30) { "Unsupported Wi-Fi subnet." }.let { 0xffff_ffffL and (0xffff_ffffL shl (32 - prefix)) }

    fun address(value: Long): String =
        (3 downTo 0).joinToString(".") { ((value ushr it * 8) and 0xffL).toString() }

    // Accepts a private host inside own's /prefix network, excluding the network and broadcast addresses.
    fun onSubnet(host: String, own: String, prefix: Int): Boolean {
        if (!privateHost(host) || !privateHost(own) || prefix !in 1..30 || host == own) return false
        val target = ipv4(host)!!; val network = ipv4(own)!! and mask(prefix)
        val broadcast = network or (mask(prefix) xor 0xffff_ffffL)
        if (!privateHost(address(network)) || !privateHost(address(broadcast))) return false
        return target and mask(prefix) == network && target != network && target != broadcast
    }

    fun request(
        transaction: Int, unit: Int, start: Int, count: Int,
        function: Int = 3, directUnitZero: Boolean = false,
    ): ByteArray {
        // Length 6 counts the unit byte and five PDU bytes, all big-endian.
        require(function in 3..4 && transaction in 0..0xffff && (unit in 1..247 || unit == 0 && directUnitZero) && start in 0..0xffff && count in 1..125 && start + count <= 0x10000) { "Unsupported register read." }
        return byteArrayOf(
            (transaction shr 8).toByte(), transaction.toByte(), 0, 0, 0, 6, unit.toByte(),
            function.toByte(), (start shr 8).toByte(), start.toByte(), (count shr 8).toByte(), count.toByte(),
        )
    }

    fun parse(
        bytes: ByteArray, transaction: Int, unit: Int, count: Int,
        function: Int = 3, directUnitZero: Boolean = false,
    ): List<Int> {
        fun u(n: Int) = bytes[n].toInt() and 0xff
        require(function in 3..4 && transaction in 0..0xffff && (unit in 1..247 || unit == 0 && directUnitZero) && count in 1..125)
        // An exception reply fails these checks and throws.
        require(bytes.size == 9 + count * 2 && u(0) * 256 + u(1) == transaction && u(2) == 0 && u(3) == 0 &&
            u(4) * 256 + u(5) == 3 + count * 2 && u(6) == unit && u(7) == function && u(8) == count * 2) { "Unexpected inverter reply." }
        return List(count) { u(9 + it * 2) * 256 + u(10 + it * 2) }
    }
}
