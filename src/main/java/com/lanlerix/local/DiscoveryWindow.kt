package com.lanlerix.local

/**
 * Hands out successive batches of up to 16 addresses to probe in a private IPv4 subnet. Each call
 * resumes where the last one stopped while the same address and prefix are passed; a new scope or
 * reset starts again at the first slot.
 */
internal class DiscoveryWindow {
    private var key = ""
    private var offset = 0L

    @Synchronized fun reset() { key = ""; offset = 0 }

    @Synchronized
    fun next(ip: String, prefix: Int, preferred: List<String>): List<String> {
        if (!ReadProtocol.privateHost(ip) || prefix !in 1..30) return emptyList()
        val value = ReadProtocol.ipv4(ip)!!
        val first = value and ReadProtocol.mask(prefix)
        val last = first or (ReadProtocol.mask(prefix) xor 0xffffffffL)
        // The own address must be a usable host, not the network or broadcast address.
        if (value <= first || value >= last) return emptyList()
        if (!ReadProtocol.privateHost(ReadProtocol.address(first)) || !ReadProtocol.privateHost(ReadProtocol.address(last))) return emptyList()
        val scope = "$ip/$prefix"
        if (scope != key) {
            key = scope
            offset = 0
        }
        val candidates = preferred.take(100)
            .filter { ReadProtocol.onSubnet(it, ip, prefix) }.distinct()
        val exclusions = candidates.toSet()
        val radius = maxOf(value - first - 1, last - value - 1)
        val span = candidates.size + radius * 2
        // Keeps a stored offset in range when the candidate list has shrunk since the last call.
        offset %= span
        val hosts = mutableListOf<String>()
        while (offset < span && hosts.size < 16) {
            val position = offset++
            if (position < candidates.size) {
                hosts += candidates[position.toInt()]
                continue
            }
            // Walk outwards from the own address, alternating above and below it.
            val sequence = position - candidates.size
            val distance = sequence / 2 + 1
            val host = value + if (sequence % 2 != 0L) -distance else distance
            if (host in (first + 1)..<last) {
                ReadProtocol.address(host).takeIf { host != value && it !in exclusions }?.let(hosts::add)
            }
        }
        if (offset == span) offset = 0
        return hosts
    }
}
