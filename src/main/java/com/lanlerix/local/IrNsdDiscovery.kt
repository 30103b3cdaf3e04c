/*
 * Runs DNS-SD discovery for one service type and reports the host address of each resolved service
 * whose port is in the allowed set. The resolve queue and busy flag belong to the object, so
 * resolves from every running discovery go one at a time. A queued task returns true when it
 * started a resolve, and the resolve listener clears the flag and pulls the next task whether the
 * resolve succeeds or fails. start returns its stop function, which acts only once and makes
 * waiting tasks and later callbacks do nothing.
 */
package com.lanlerix.local

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object IrNsdDiscovery {
    // The phone may run only one resolve at a time, for all of the app's discoveries: each waits
    // here for its turn and starts when the running one settles.
    private val resolves = ConcurrentLinkedQueue<() -> Boolean>()
    private val resolving = AtomicBoolean(false)

    /**
     * Only the caller that wins the compare-and-set drains the queue. A task returning false
     * started nothing, so the flag is released and the next task is tried; true keeps the flag
     * held until the resolve listener releases it.
     */
    private fun resolveNext() {
        while (resolves.isNotEmpty() && resolving.compareAndSet(false, true)) {
            if (resolves.poll()?.invoke() == true) return
            resolving.set(false)
        }
    }

    fun start(
        context: Context,
        serviceType: String = "_http._tcp.",
        ports: Set<Int> = setOf(80),
        resolved: ((host: String, port: Int, name: String) -> Unit)? = null,
        found: (String) -> Unit,
    ): () -> Unit {
        val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val stopped = AtomicBoolean(false)
        val discovered = AtomicInteger(0)
        // Declared before it is assigned because stop() and the listener refer to each other.
        lateinit var discoveryListener: NsdManager.DiscoveryListener
        fun stop() {
            if (stopped.compareAndSet(false, true)) {
                try { manager.stopServiceDiscovery(discoveryListener) } catch (_: Exception) {}
            }
        }
        discoveryListener = object : NsdManager.DiscoveryListener {
            // Discovery may start after stop() was already requested; stop it now.
            override fun onDiscoveryStarted(serviceType: String) {
                if (stopped.get()) {
                    try { manager.stopServiceDiscovery(this) } catch (_: Exception) {}
                }
            }
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // At most 16 found services per discovery are queued; the 17th and later ones are
                // dropped.
                if (stopped.get() || discovered.incrementAndGet() > 16) return
                resolves.add resolve@{
                    // A discovery stopped while its resolve waited starts none.
                    if (stopped.get()) return@resolve false
                    // A throw from resolveService counts as no resolve started, so resolveNext
                    // moves on.
                    try {
                        manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) { resolving.set(false); resolveNext() }
                            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                                // The slot is released before the stopped check, so a stopped
                                // discovery never holds up resolves queued behind it.
                                resolving.set(false); resolveNext()
                                if (stopped.get() || serviceInfo.port !in ports) return
                                serviceInfo.host?.hostAddress?.let { found(it); resolved?.invoke(it, serviceInfo.port, serviceInfo.serviceName) }
                            }
                        })
                        true
                    } catch (_: Exception) { false }
                }
                resolveNext()
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) { }
            override fun onDiscoveryStopped(serviceType: String) { }
            // A failed start marks the discovery stopped, so its queued resolves are skipped.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { stop() }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) { }
        }
        try {
            manager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (_: Exception) { stop() }
        return ::stop
    }
}
