package com.lanlerix.local

import android.content.Context
import android.net.Network
import expo.modules.kotlin.Promise
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Coordinates local A/C operations on site Wi-Fi.
 *
 * Every public operation needs the app in the foreground on site Wi-Fi, has a
 * time budget, and can be stopped by the caller. A send that may have reached
 * the appliance is never resent automatically.
 */
class IrLocal(
  private val context: () -> Context?,
  private val foreground: () -> Boolean,
  private val wifi: () -> Wifi?
) {
  data class Wifi(val network: Network, val ip: String, val prefix: Int)

  private val workers = Executors.newFixedThreadPool(4) // Resource cap: 4 workers.
  private val timer = Executors.newSingleThreadScheduledExecutor()
  private val operations = ConcurrentHashMap.newKeySet<Operation>()
  private val discoveryWindow = DiscoveryWindow()
  private val busy = AtomicBoolean(false)
  private val attemptLock = Any()

  private class Operation(val promise: Promise, val sending: Boolean) {
    val done = AtomicBoolean(false)
    val attempted = AtomicBoolean(false)
    val sockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    val tasks: MutableSet<Future<*>> = ConcurrentHashMap.newKeySet()
    // Cleanups run once when the operation finishes.
    val cleanup = ConcurrentLinkedQueue<() -> Unit>()
  }

  private fun begin(
    promise: Promise,
    sending: Boolean = false,
    timeoutSeconds: Long = 12
  ): Operation? {
    // Only one local operation may be active. This prevents discovery and send traffic overlapping.
    if (!foreground() || wifi() == null || !busy.compareAndSet(false, true)) {
      // A blocked send resolves "not_sent" rather than rejecting, so the caller knows nothing was
      // written.
      if (sending) {
        promise.resolve(mapOf("status" to "not_sent", "message" to "Keep the app open on site Wi-Fi and finish the current local operation."))
      } else {
        promise.reject("LOCAL_IR", "Keep the app open on site Wi-Fi and finish the current local operation.", null)
      }
      return null
    }
    val operation = Operation(promise, sending)
    operations.add(operation)
    // Re-checked after the add so that a stop() racing with this call either sees the operation in
    // the set or is seen here; otherwise the busy slot could stay taken by an operation nobody
    // stops.
    if (!foreground()) {
      finish(operation, error = "Local A/C operation stopped.")
      return null
    }

    // Timeout is per operation, so one stuck socket cannot leave shared state busy forever.
    operation.tasks.add(timer.schedule({
      finish(operation, error = "The local A/C operation timed out. Check the appliance before trying a new command.")
    }, timeoutSeconds, TimeUnit.SECONDS))
    return operation
  }

  private fun finish(
    operation: Operation,
    value: Any? = null,
    error: String? = null
  ) {
    // Finish atomically: close resources, release the global busy slot, then settle the promise once.
    if (!operation.done.compareAndSet(false, true)) return
    operation.sockets.forEach { try { it.close() } catch (_: Exception) {} } // Closing sockets unblocks pending network work.
    operation.cleanup.forEach { try { it() } catch (_: Exception) {} } // Run cleanups outside any lock.
    operation.tasks.forEach { it.cancel(true) }
    operations.remove(operation)
    // busy is released before the promise settles, so a caller reacting to the result can start
    // the next operation at once.
    busy.set(false)
    if (error == null) {
      operation.promise.resolve(value)
    } else if (operation.sending) {
      // After a request may have reached the appliance, only "unknown" prevents an automatic retry.
      val status = if (operation.attempted.get()) "unknown" else "not_sent"
      operation.promise.resolve(mapOf("status" to status, "message" to error))
    } else {
      operation.promise.reject("LOCAL_IR", error, null)
    }
  }

  fun stop() {
    // Stop all local traffic.
    operations.toList().forEach {
      // A copy is iterated because finish() removes each operation from the set.
      finish(it, error = "Local A/C operation stopped. No automatic retry will occur.")
    }
    discoveryWindow.reset()
  }

  fun destroy() {
    stop()
    // shutdownNow interrupts workers still blocked in sleeps or socket calls.
    workers.shutdownNow()
    timer.shutdownNow()
  }

  private fun check(operation: Operation, network: Wifi) {
    // Wifi is a data class, so this needs the same Network, address and prefix as when the
    // operation began.
    check(!operation.done.get() && foreground() && wifi() == network)
  }

  private fun now(): Double = System.currentTimeMillis() / 1000.0

  private fun jsonObject(data: String): Map<String, Any?> {
    // Input is capped at 32,768 characters before parsing.
    require(data.length <= 32_768)
    // Convert dynamic JSON into plain Kotlin data that the protocol helpers can inspect.
    fun convert(value: Any?): Any? = when (value) {
      null, JSONObject.NULL -> null
      is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
      is String, is Number, is Boolean -> value
      else -> throw IllegalArgumentException()
    }
    @Suppress("UNCHECKED_CAST")
    return convert(JSONObject(data)) as Map<String, Any?>
  }

  private fun field(data: Map<String, Any?>, name: String): Map<String, Any?> {
    // The named field must be a nested object.
    @Suppress("UNCHECKED_CAST")
    return data[name] as? Map<String, Any?> ?: throw IllegalArgumentException()
  }

  private fun exchange(
    operation: Operation,
    network: Wifi,
    host: String,
    command: String,
    credentials: Map<String, String>,
    beforeSend: (() -> Unit)? = null
  ): Map<String, Any?> {
    check(operation, network)
    // Target must be on the site Wi-Fi subnet.
    require(ReadProtocol.onSubnet(host, network.ip, network.prefix))
    val request = IrProtocol.request(host, command, credentials)
    // Resource limit: each exchange has a 3-second read deadline.
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3)
    // Do not use cellular or another non-site network for a private LAN host.
    val socket = Socket()
    operation.sockets.add(socket)
    try {
      check(operation, network)
      network.network.bindSocket(socket)
      socket.connect(InetSocketAddress(host, 80), 1_000) // One-second connect timeout.
      check(operation, network)
      // The global attempt guard must be reached immediately before the first write.
      beforeSend?.invoke()
      socket.getOutputStream().write(request)

      // Re-checks the operation and shrinks the read timeout to what is left of the deadline.
      fun alive() {
        check(operation, network)
        // At most 3,000 ms, so the Int conversion cannot overflow. A value of zero would mean no
        // read timeout, so a spent deadline throws instead.
        val remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()).toInt()
        require(remainingMs > 0)
        socket.soTimeout = max(1, remainingMs)
      }
      val body = IrHttpResponse.read(socket.getInputStream(), ::alive)
      check(operation, network)
      return jsonObject(String(body, Charsets.UTF_8))
    } finally {
      operation.sockets.remove(socket)
      socket.close()
    }
  }

  private fun probe(
    operation: Operation,
    network: Wifi,
    host: String,
    credentials: Map<String, String>
  ): Map<String, Any?> {
    IrProtocol.credentials(credentials)
    val net = field(exchange(operation, network, host, "Status 5", credentials), "StatusNET")
    // The device must report the same address that was probed.
    require(net["IPAddress"] == host)
    IrProtocol.mac(net["Mac"])
    val fwr = field(exchange(operation, network, host, "Status 2", credentials), "StatusFWR")
    // The stable fields are required above. Optional telemetry may be missing.
    val sns = try {
      // Any failure here, including an operation stop, only drops telemetry; the check below still
      // catches a stop.
      field(exchange(operation, network, host, "Status 10", credentials), "StatusSNS")
    } catch (_: Exception) {
      null
    }
    check(operation, network)
    return IrProtocol.observation(host, net, fwr, sns, now())
  }

  fun probe(host: String, credentials: Map<String, String>, promise: Promise) {
    val operation = begin(promise) ?: return
    // begin() checked Wi-Fi, but it can change; this snapshot is what every later check compares
    // against.
    val network = wifi() ?: return finish(operation, error = "Site Wi-Fi is unavailable.")
    operation.tasks.add(workers.submit {
      try {
        finish(operation, probe(operation, network, host, credentials))
      } catch (_: Exception) {
        // Hide device-specific errors while still reporting the failed operation.
        finish(operation, error = "No verified Tasmota response. Check site Wi-Fi, the address and private logger credentials.")
      }
    })
  }

  fun discover(preferred: List<String>, promise: Promise) {
    val operation = begin(promise) ?: return
    val network = wifi() ?: return finish(operation, error = "Site Wi-Fi is unavailable.")
    val hosts = ConcurrentLinkedQueue(discoveryWindow.next(network.ip, network.prefix, preferred))
    val queued = ConcurrentHashMap.newKeySet<String>().apply { addAll(hosts) }
    // Workers wait up to two seconds for passively discovered hosts.
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2)
    val context = context()
    if (context != null) {
      val stopDiscovery = IrNsdDiscovery.start(context, found = { host ->
        // Passive results must still pass the subnet and per-operation host limit.
        if (!operation.done.get() && queued.size < 32 && ReadProtocol.onSubnet(host, network.ip, network.prefix) && queued.add(host)) {
          hosts.add(host)
        }
      })
      // Stop service discovery when the operation finishes.
      operation.cleanup.add(stopDiscovery)
      // If the operation finished before the cleanup was queued, finish may have run its cleanups
      // without it, so discovery is stopped here directly.
      if (operation.done.get()) stopDiscovery()
    }
    val results = ConcurrentHashMap<String, Map<String, Any?>>()
    // At most four workers, matching the pool size. With an empty starting list no worker starts,
    // so hosts found later by service discovery are not probed.
    val remaining = AtomicInteger(minOf(4, hosts.size))
    if (remaining.get() == 0) return finish(operation, emptyList<Map<String, Any?>>())
    // The ten-second wall-clock timer is added only after the empty-work return.
    operation.tasks.add(timer.schedule({
      finish(operation, results.values.toList())
    }, 10, TimeUnit.SECONDS))

    repeat(remaining.get()) {
      operation.tasks.add(workers.submit {
        try {
          while (!operation.done.get()) {
            // An empty queue is not the end: workers poll every 50 ms until the two-second
            // deadline.
            val host = hosts.poll() ?: if (System.nanoTime() < deadline) {
              Thread.sleep(50)
              continue
            } else {
              break
            }
            try {
              val value = probe(operation, network, host, emptyMap())
              // Results are keyed by MAC, so one device reached at two addresses is reported once.
              results[value["mac"] as String] = value
            } catch (_: Exception) {
              // Hosts that fail the probe are skipped.
            }
          }
        } finally {
          // Settle only after the final worker leaves its loop.
          if (remaining.decrementAndGet() == 0) finish(operation, results.values.toList())
        }
      })
    }
  }

  fun discoverHosts(hosts: List<String>, promise: Promise) {
    val network = wifi()
    if (network == null || hosts.isEmpty() || hosts.size > 16 || hosts.distinct().size != hosts.size ||
      hosts.any { !ReadProtocol.onSubnet(it, network.ip, network.prefix) }
    ) {
      // Invalid batches are rejected before begin(), so they never take the busy slot.
      return promise.reject("LOCAL_IR", "Choose a bounded batch on the current site Wi-Fi.", null)
    }
    // Each bounded batch gets 45 seconds.
    val operation = begin(promise, timeoutSeconds = 45) ?: return
    val queue = ConcurrentLinkedQueue(hosts)
    // Reporting completed hosts lets the caller tell "not found" apart from "not probed".
    val completed = ConcurrentHashMap.newKeySet<String>()
    val results = ConcurrentHashMap<String, Map<String, Any?>>()
    val remaining = AtomicInteger(minOf(4, hosts.size))
    repeat(remaining.get()) {
      operation.tasks.add(workers.submit {
        try {
          while (!operation.done.get() && queue.poll()?.also { host ->
                try {
                  results[host] = probe(operation, network, host, emptyMap())
                } catch (_: Exception) {
                  // Hosts that fail the probe are skipped.
                }
                // A failed probe may come from a network change, so the operation is checked after
                // each host, not only inside the probe.
                if (operation.done.get() || !foreground() || wifi() != network) {
                  finish(operation, error = "Discovery stopped or site Wi-Fi changed.")
                  return@also
                }
                // Count the host only after its probe has finished on the same network.
                completed.add(host)
              } != null) {}
        } finally {
          if (remaining.decrementAndGet() == 0) {
            finish(operation, mapOf("observations" to results.values.toList(), "completedHosts" to completed.toList()))
          }
        }
      })
    }
  }

  private fun consume(permit: IrProtocol.Permit): Boolean {
    // Reserve the permit under one lock, with at most 256 live reservations.
    // Use commit(), not apply(), so the reservation is stored before the request is written.
    synchronized(attemptLock) {
      val preferences = context()?.getSharedPreferences("dos_ir_attempts", Context.MODE_PRIVATE) ?: return false
      // The key is the lowercase hex SHA-256 of the permit id. It is kept until expiry plus 120
      // seconds, e.g. expiresAt 1000.5 s gives 1,120,500 ms.
      val key = MessageDigest.getInstance("SHA-256").digest(permit.id.toByteArray()).joinToString("") { "%02x".format(it) }
      // A key still present counts as attempted, expired or not; expired keys only disappear in a
      // later commit.
      if (preferences.contains(key)) return false
      val nowMs = System.currentTimeMillis()
      val all = preferences.all
      // Only entries not yet expired count toward the 256 cap.
      if (all.values.count { it is Long && it > nowMs } >= 256) return false
      val edit = preferences.edit()
      // Remove expired reservations in the same commit.
      all.forEach { (entryKey, value) ->
        if (value !is Long || value < nowMs) edit.remove(entryKey)
      }
      return edit.putLong(key, (permit.expiresAt * 1_000).toLong() + 120_000).commit()
    }
  }

  fun send(permitJson: String, credentials: Map<String, String>, promise: Promise) {
    val operation = begin(promise, sending = true) ?: return
    val network = wifi() ?: return finish(operation, error = "Site Wi-Fi is unavailable.")
    operation.tasks.add(workers.submit {
      try {
        val permit = IrProtocol.permit(try { jsonObject(permitJson) } catch (_: JSONException) { throw IllegalArgumentException() }, now())
        IrProtocol.credentials(credentials)
        require(ReadProtocol.onSubnet(permit.host, network.ip, network.prefix))
        val net = field(exchange(operation, network, permit.host, "Status 5", credentials), "StatusNET")
        // The device must match the permit's address and MAC before anything is written.
        require(net["IPAddress"] == permit.host && IrProtocol.mac(net["Mac"]) == permit.mac)
        require(now() < permit.expiresAt)
        // Rebuild the command argument from the decoded payload object.
        val command = permit.command + " " + JSONObject(permit.payload).toString()
        val response = exchange(operation, network, permit.host, command, credentials) {
          // Re-check before consuming and again immediately before the write.
          check(operation, network); require(now() < permit.expiresAt); require(consume(permit)); check(operation, network); require(now() < permit.expiresAt)
          operation.attempted.set(true)
        }
        // A response from the logger does not confirm the appliance state.
        finish(operation, mapOf("status" to IrProtocol.outcome(response, permit.payload, permit.command), "message" to "The logger response does not confirm appliance operation. Check the actual A/C; no automatic retry will occur."))
      } catch (_: IllegalArgumentException) {
        // Malformed permits fail without exposing permit fields.
        if (operation.attempted.get()) {
          // The request may have been written; report an uncertain result and make no automatic attempt.
          finish(operation, error = "The send result is uncertain. Check the actual A/C; do not automatically resend.")
        } else {
          // Nothing was written.
          finish(operation, mapOf("status" to "rejected", "message" to "The permit, device identity or command is invalid, expired or already attempted. Refresh the device before requesting a new command."))
        }
      } catch (_: Exception) {
        // The request may have been written; no automatic resend.
        finish(operation, error = "The connection stopped. Check the actual A/C before requesting a new command.")
      }
    })
  }
}
