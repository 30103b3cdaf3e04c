package com.lanlerix.local

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object IrNsdDiscovery {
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
        // Declared before stop() so stop() can capture it; it is assigned before discovery starts
        // and before the stop function is returned.
        lateinit var discoveryListener: NsdManager.DiscoveryListener
        fun stop() {
            // compareAndSet makes stop idempotent: repeat calls, or a start failure followed by
            // the caller's stop, never call stopServiceDiscovery twice from here.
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
                // Only the first 16 found services are resolved. The counter keeps counting past
                // the cap, so later services are skipped, not queued.
                if (stopped.get() || discovered.incrementAndGet() > 16) return
                try {
                    manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) { }
                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            // Replies that arrive after stop, or on ports outside the set, are
                            // dropped. A service with no host address reports nothing.
                            if (stopped.get() || serviceInfo.port !in ports) return
                            serviceInfo.host?.hostAddress?.let { found(it); resolved?.invoke(it, serviceInfo.port, serviceInfo.serviceName) }
                        }
                    })
                } catch (_: Exception) {}
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) { }
            override fun onDiscoveryStopped(serviceType: String) { }
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { stop() }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) { }
        }
        try {
            manager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (_: Exception) { stop() }
        // The caller owns this handle and may call it any number of times.
        return ::stop
    }
}
