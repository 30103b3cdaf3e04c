package com.lanlerix.local

import android.content.Context

/**
 * Browses DNS-SD web, Modbus and SunSpec services for one scope key. It collects up to 64 subnet
 * hosts, plus up to 64 likely inverters with their ports. The first hints call for a key starts
 * four browsers; later calls only read the collected sets. stop, or a change of key, cancels the
 * browsers and clears everything.
 */
internal class EquipmentBonjour {
    private var scope = ""
    /**
     * stop bumps this value. Each callback captures it at start and drops results once it differs,
     * so late reports from cancelled browsers are ignored.
     */
    private var generation = 0
    private val addresses = linkedSetOf<String>()
    private val inverterAddresses = linkedMapOf<String, MutableSet<Int>>()
    private val stoppers = mutableListOf<() -> Unit>()

    @Synchronized
    fun stop() {
        generation++
        stoppers.forEach { it() }
        stoppers.clear()
        addresses.clear()
        inverterAddresses.clear()
        scope = ""
    }

    @Synchronized
    fun inverterHints(context: Context, key: String, ip: String, prefix: Int): Map<String, Set<Int>> {
        hints(context, key, ip, prefix)
        return inverterAddresses.mapValues { it.value.toSet() }
    }

    @Synchronized
    fun hints(context: Context, key: String, ip: String, prefix: Int): List<String> {
        if (scope != key) {
            stop()
            scope = key
        }
        if (stoppers.isEmpty()) {
            val currentGeneration = generation
            listOf("_http._tcp.", "_https._tcp.", "_modbus._tcp.", "_sunspec._tcp.").forEach { type ->
                val dataPort = type == "_modbus._tcp." || type == "_sunspec._tcp."
                stoppers += IrNsdDiscovery.start(context, type, if (dataPort) setOf(502, 1502) else setOf(80, 443), { host, port, name ->
                    synchronized(this) {
                        // Modbus and SunSpec services always count as inverters. HTTP ones count
                        // only on port 80 with a name containing fronius, and HTTPS ones never
                        // count.
                        if (currentGeneration == generation && inverterAddresses.size < 64 &&
                            ReadProtocol.onSubnet(host, ip, prefix) &&
                            (dataPort || type == "_http._tcp." && port == 80 && name.contains("fronius", ignoreCase = true))
                        ) {
                            inverterAddresses.getOrPut(host) { mutableSetOf() }.add(port)
                        }
                    }
                }) { host ->
                    synchronized(this) {
                        if (currentGeneration == generation && addresses.size < 64 &&
                            ReadProtocol.onSubnet(host, ip, prefix)
                        ) addresses += host
                    }
                }
            }
        }
        // The callbacks check the subnet from the call that started browsing, which can differ
        // from this call's under the same key, so the result is filtered again.
        return addresses.sorted().filter { ReadProtocol.onSubnet(it, ip, prefix) }
    }
}
