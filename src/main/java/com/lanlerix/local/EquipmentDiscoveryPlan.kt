package com.lanlerix.local

/**
 * Plans discovery probes as batches of host/probe pairs. Hosts come from preferred hints and from
 * a DiscoveryWindow sweep. State is tied to the subnet plus the sorted vendor/serial list of known
 * devices; any change resets the sweep, the queue and the hint timestamps. Hints jump ahead of the
 * queue, and unsent pairs carry over to later calls.
 */
internal class EquipmentDiscoveryPlan {
    private var scope: Pair<String, List<Pair<String, String>>>? = null
    private val window = DiscoveryWindow()
    private var pending: List<Pair<String, EquipmentDiscoveryProtocol.Probe>> = emptyList()
    private val hinted = linkedMapOf<String, Long>()

    @Synchronized
    fun reset() {
        window.reset()
        scope = null
        pending = emptyList()
        hinted.clear()
    }

    /** Returns up to 16 host/probe pairs, at most one per host. */
    @Synchronized
    fun next(
        devices: List<Map<String, String>>,
        ip: String,
        prefix: Int,
        preferred: List<String>,
        now: Long = System.currentTimeMillis(),
        nearby: Boolean = false,
        advertised: Map<String, Set<Int>> = emptyMap(),
    ): List<Pair<String, EquipmentDiscoveryProtocol.Probe>> {
        val seen = devices
            .map { EquipmentDiscoveryProtocol.canonicalVendor(it["vendor"].orEmpty()) to it["serial"].orEmpty() }
            .sortedWith(compareBy({ it.first }, { it.second }))
        val scope = "$ip/$prefix" to seen
        if (this.scope != scope) {
            reset()
            this.scope = scope
        }
        val selected = seen.map { it.first }.toSet()
        // Nearby mode keeps only deye and sungrow probes. Otherwise it keeps sunspec plus drivers
        // matching a known vendor, with fronius-api counted as fronius.
        val ordered = EquipmentDiscoveryProtocol.probes.filter {
            if (nearby) it.driver == "deye" || it.driver == "sungrow"
            else it.driver == "sunspec" || (if (it.driver == "fronius-api") "fronius" else it.driver) in selected
        }
        val hints = preferred.take(100).distinct().sorted()
            .filter { ReadProtocol.onSubnet(it, ip, prefix) }
            .filter {
                val previous = hinted[it]
                // A host is hinted again only after 60 seconds.
                previous == null || now - previous >= 60000L
            }
            .filter { host -> pending.none { it.first == host } }
            .take(8)
        hints.forEach { hinted[it] = now }
        // The queue is refilled only once drained, going probe by probe across the next swept
        // hosts.
        if (pending.isEmpty()) {
            val hosts = window.next(ip, prefix, emptyList())
            pending = ordered.flatMap { probe -> hosts.map { it to probe } }
        }
        val targeted = (if (nearby) EquipmentDiscoveryProtocol.probes else ordered).flatMap { probe ->
            hints.filter {
                // Every hint comes from preferred, so in nearby mode a probe is kept when the host
                // advertised its port or the probe is in ordered.
                !nearby || advertised[it]?.contains(probe.port) == true || preferred.contains(it) && probe in ordered
            }
                .map { it to probe }
        }
        pending = targeted + pending
        val seenHosts = linkedSetOf<String>()
        val batch = mutableListOf<Pair<String, EquipmentDiscoveryProtocol.Probe>>()
        val remaining = mutableListOf<Pair<String, EquipmentDiscoveryProtocol.Probe>>()
        // Each batch gets one pair per host. With A/p1 and A/p2 queued, A/p1 is sent now and A/p2
        // waits.
        pending.forEach { item ->
            if (batch.size < 16 && seenHosts.add(item.first)) batch += item
            else remaining += item
        }
        pending = remaining
        return batch
    }

}
