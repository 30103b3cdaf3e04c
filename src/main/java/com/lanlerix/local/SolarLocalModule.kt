/*
 * Bridges JavaScript calls to reads of solar equipment on the phone's local Wi-Fi. It covers
 * Modbus TCP register reads, Fronius HTTP reads, serial-number discovery and equipment discovery,
 * and hands IR and inverter-control calls to lazily built helpers. Each async call passes through
 * begin, which requires the app to be resumed and claims a busy flag, then returns an Operation.
 * Work runs on a shared five-thread pool while a single-thread timer enforces a deadline. A worker
 * result, the timer or stopAll can each settle the Operation, and only the first call to finish
 * takes effect.
 */
package com.lanlerix.local

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class SolarLocalModule : Module() {
  /**
   * Compared by value, so the check wifi() == network fails whenever the network handle, address
   * or prefix has changed since the operation started.
   */
  private data class Wifi(val network: Network, val ip: String, val prefix: Int)
  /**
   * Shared by every operation, and each discovery submits at most four workers to it, so
   * concurrent calls can queue behind one another.
   */
  private val workers: ExecutorService = Executors.newFixedThreadPool(5)
  private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
  /**
   * The three read functions share one flag, discover has its own flag, and both equipment
   * discoveries share the third, so calls of different kinds may overlap but two calls of the same
   * kind cannot.
   */
  private val readsBusy = AtomicBoolean(false)
  private val discoveryBusy = AtomicBoolean(false)
  private val equipmentBusy = AtomicBoolean(false)
  /**
   * Both plans keep state between calls until stopAll resets them, and nearbyPlan is also reset
   * when the Wi-Fi network changes.
   */
  private val equipmentPlan = EquipmentDiscoveryPlan()
  private val nearbyPlan = EquipmentDiscoveryPlan()
  /**
   * Holds hosts that returned nearby equipment, up to eight, which later nearby scans offer to the
   * plan again; it is guarded together with nearbyNetwork and nearbyPlan by synchronizing on this
   * set.
   */
  private val nearbyHosts = mutableSetOf<String>()
  private var nearbyNetwork: Network? = null
  private val equipmentBonjour = EquipmentBonjour()
  /**
   * Maps each host to the System.nanoTime of its last Fronius attempt; readFroniusBody uses it to
   * space attempts 4 s apart, and entries older than 60 s are pruned at each equipment discovery.
   */
  private val froniusAttempts = ConcurrentHashMap<String, Long>()
  /**
   * Masked to 16 bits to form the Modbus transaction identifier, so after 65535 the next
   * identifier is 0.
   */
  private val sequence = AtomicInteger(0)
  private val operations = ConcurrentHashMap.newKeySet<Operation>()
  private val window = DiscoveryWindow()
  /**
   * The lambdas are evaluated on each use, so the helper always sees the current context,
   * lifecycle state and Wi-Fi rather than values captured at construction.
   */
  private val ir by lazy {
    IrLocal(
      context = { appContext.reactContext },
      foreground = { foreground() },
      wifi = { wifi()?.let { IrLocal.Wifi(it.network, it.ip, it.prefix) } },
    )
  }
  private val inverterControl by lazy {
    InverterControl(
      context = { appContext.reactContext },
      foreground = { foreground() },
      wifi = { wifi()?.let { InverterControl.Wifi(it.network, it.ip, it.prefix) } },
    )
  }

  override fun definition() = ModuleDefinition {
    Name("SolarLocal")
    // Backgrounding and activity destruction only stop the current work; the executors stay alive
    // so the module can be used again.
    OnActivityEntersBackground {
      stopAll()
      ir.stop()
      inverterControl.stop()
    }
    OnActivityDestroys {
      stopAll()
      ir.stop()
      inverterControl.stop()
    }

    // stopAll settles open promises first, then shutdownNow interrupts any worker still running
    // and drops pending timer tasks.
    OnDestroy {
      stopAll()
      ir.destroy()
      inverterControl.destroy()
      workers.shutdownNow()
      timer.shutdownNow()
    }

    Function("stop") { stopAll() }
    Function("irStop") { ir.stop() }
    Function("inverterControlStop") { inverterControl.stop() }
    AsyncFunction("inverterControlInspect") { commandJson: String, promise: Promise ->
      inverterControl.inspect(commandJson, promise)
    }
    AsyncFunction("inverterControlSend") { permitJson: String, promise: Promise ->
      inverterControl.send(permitJson, promise)
    }
    AsyncFunction("irDiscoverHosts") { addresses: List<String>, promise: Promise ->
      ir.discoverHosts(addresses, promise)
    }
    AsyncFunction("irDiscover") { addresses: List<String>, promise: Promise ->
      ir.discover(addresses, promise)
    }
    AsyncFunction("irProbe") { host: String, credentials: Map<String, String>, promise: Promise ->
      ir.probe(host, credentials, promise)
    }
    AsyncFunction("irSend") { permitJson: String, credentials: Map<String, String>, promise: Promise ->
      ir.send(permitJson, credentials, promise)
    }
    // Resolves null unless the app is resumed on a qualifying Wi-Fi; Android reports an SSID it
    // cannot reveal as "<unknown ssid>" and wraps readable names in quotes, which
    // removeSurrounding strips only when both ends match.
    AsyncFunction("currentWifiSsid") { promise: Promise ->
      try {
        val context = appContext.reactContext
        if (!foreground() || wifi() == null || context == null) promise.resolve(null)
        else {
          val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
          promise.resolve(
            manager?.connectionInfo?.ssid
              ?.takeIf { it != "<unknown ssid>" }
              ?.removeSurrounding("\""),
          )
        }
      } catch (_: SecurityException) {
        promise.resolve(null)
      }
    }
    // Returns null without a qualifying Wi-Fi; the mask text is derived from the prefix by
    // ReadProtocol, and the session is the handle of the Android Network.
    Function("wifiNetwork") {
      wifi()?.let {
        mapOf(
          "ip" to it.ip,
          "mask" to ReadProtocol.address(ReadProtocol.mask(it.prefix)),
          "session" to it.network.networkHandle.toString(),
        )
      }
    }
    // Function code 3 reads Modbus holding registers; readInputRegisters uses code 4 and accepts
    // only unit 1 with a range that ReadProtocol.sungrowInputRange allows.
    AsyncFunction("readRegisters") { host: String, unitId: Int, start: Int, count: Int, promise: Promise ->
      readRegisters(host, unitId, start, count, 3, promise)
    }
    AsyncFunction("readInputRegisters") { host: String, unitId: Int, start: Int, count: Int, promise: Promise ->
      if (unitId != 1 || !ReadProtocol.sungrowInputRange(start, count)) promise.reject("LOCAL_READ", "Unsupported Sungrow reading range.", null)
      else readRegisters(host, unitId, start, count, 4, promise)
    }
    // The require, a missing Wi-Fi or an executor rejection all land in the outer catch, and every
    // worker failure, including the 4 s per-host spacing in readFroniusBody, yields the same Wi-Fi
    // message.
    AsyncFunction("readFronius") { host: String, driver: String, promise: Promise ->
      val op = begin(promise, readsBusy) ?: return@AsyncFunction
      try {
        require(driver in listOf("identity", "powerFlow"))
        val network = wifi() ?: throw IllegalStateException()
        // The 4 s timer and the 4000 ms socket budget race, and whichever calls finish first
        // decides the result.
        op.futures += timer.schedule({ op.finish(error = "Fronius collection timed out before the inverter responded.") }, 4, TimeUnit.SECONDS)
        op.futures += workers.submit {
          try {
            op.finish(FroniusPowerFlow.observation(FroniusDigest.digest(readFroniusBody(op, network, host, driver, 4000))))
          } catch (_: Exception) {
            op.finish(error = "Fronius collection requires the current site Wi-Fi.")
          }
        }
      } catch (_: Exception) {
        op.finish(error = "Fronius collection requires the current site Wi-Fi.")
      }
    }
    AsyncFunction("discover") { serials: List<String>, preferredHosts: List<String>, promise: Promise ->
      val op = begin(promise, discoveryBusy) ?: return@AsyncFunction
      discover(op, serials, preferredHosts)
    }
    AsyncFunction("discoverEquipment") { devices: List<Map<String, String>>, preferredHosts: List<String>, promise: Promise ->
      val op = begin(promise, equipmentBusy) ?: return@AsyncFunction
      discoverEquipment(op, devices, preferredHosts)
    }
    AsyncFunction("discoverNearbyEquipment") { promise: Promise ->
      val op = begin(promise, equipmentBusy) ?: return@AsyncFunction
      discoverEquipment(op, emptyList(), emptyList(), nearby = true)
    }
  }

  /**
   * Returns null after the promise is already settled, so callers must return at once.
   */
  private fun begin(promise: Promise, busy: AtomicBoolean): Operation? {
    if (!foreground()) {
      promise.reject("LOCAL_STOPPED", "Keep the app open to collect local readings.", null)
      return null
    }
    if (!busy.compareAndSet(false, true)) {
      promise.reject("LOCAL_BUSY", "A local read or discovery is already running.", null)
      return null
    }
    val op = Operation(promise, busy)
    operations += op
    // Foreground is checked again after the operation is registered, because a stopAll that ran
    // before registration would have missed it.
    if (!foreground()) {
      op.finish(error = "Local collection stopped.")
      return null
    }
    return op
  }

  private fun stopAll() {
    // Iterates over a copy, because finish removes each operation from the set.
    operations.toList().forEach { it.finish(error = "Local collection stopped.") }
    window.reset()
    equipmentPlan.reset()
    synchronized(nearbyHosts) {
      nearbyNetwork = null
      nearbyHosts.clear()
      nearbyPlan.reset()
    }
    equipmentBonjour.stop()
  }

  /**
   * False when there is no context or when it is not a resumed ReactContext.
   */
  private fun foreground() = appContext.reactContext?.let {
    it is ReactContext && it.lifecycleState == LifecycleState.RESUMED
  } == true

  /**
   * Off-subnet hosts, invalid parameters and a missing Wi-Fi all fail in the outer catch with one
   * generic message; the message passed to IllegalStateException is never shown.
   */
  private fun readRegisters(host: String, unitId: Int, start: Int, count: Int, functionCode: Int, promise: Promise) {
    val op = begin(promise, readsBusy) ?: return
    try {
      val network = wifi() ?: throw IllegalStateException("Connect to the inverter's site Wi-Fi.")
      require(ReadProtocol.onSubnet(host, network.ip, network.prefix))
      // Builds the request once up front so invalid parameters fail before any socket work.
      ReadProtocol.request(0, unitId, start, count, functionCode)
      op.futures += timer.schedule({ op.finish(error = "The inverter did not respond before the read deadline.") }, 4, TimeUnit.SECONDS)
      op.futures += workers.submit {
        try {
          op.finish(value = read(op, network, host, unitId, start, count, 4000, functionCode))
        } catch (_: Exception) {
          op.finish(error = "The inverter did not return a valid reading. Check site Wi-Fi and keep the app open.")
        }
      }
    } catch (_: Exception) {
      op.finish(error = "The local inverter address or Wi-Fi connection is unavailable.")
    }
  }

  /**
   * Selects the first network that carries Wi-Fi but not VPN and has a private IPv4 address with a
   * prefix of 1 to 30, so /31 and /32 links are skipped; it returns null in the background or on
   * SecurityException.
   */
  private fun wifi(): Wifi? {
    if (!foreground()) return null
    val context = appContext.reactContext ?: return null
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return try {
      manager.allNetworks.firstNotNullOfOrNull { network ->
        val capabilities = manager.getNetworkCapabilities(network)
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
          return@firstNotNullOfOrNull null
        }
        val address = manager.getLinkProperties(network)?.linkAddresses?.firstOrNull {
          val ipv4 = it.address as? Inet4Address
          ipv4 != null && ReadProtocol.privateHost(ipv4.hostAddress.orEmpty()) && it.prefixLength in 1..30
        } ?: return@firstNotNullOfOrNull null
        Wifi(network, address.address.hostAddress, address.prefixLength)
      }
    } catch (_: SecurityException) {
      null
    }
  }

  /**
   * All of these checks run before any socket is opened, so a stale operation, a host outside the
   * subnet or a port other than 502 or 1502 never connects.
   */
  private fun read(op: Operation, network: Wifi, host: String, unitId: Int, start: Int, count: Int, timeout: Int, functionCode: Int = 3, tcpPort: Int = 502, directUnitZero: Boolean = false): List<Int> {
    check(!op.done.get() && foreground())
    require(ReadProtocol.onSubnet(host, network.ip, network.prefix))
    check(wifi() == network)
    require(tcpPort in listOf(502, 1502))
    val identifier = sequence.incrementAndGet() and 0xffff
    val request = ReadProtocol.request(identifier, unitId, start, count, functionCode, directUnitZero)
    // One deadline covers connect, write and every read; for example, with a timeout of 1000 and
    // 700 ms already spent, the next read gets a soTimeout of 300.
    val deadline = System.nanoTime() + timeout.toLong() * 1_000_000
    val socket = Socket()
    // Registering the socket lets Operation.finish close it, which aborts a blocking connect or
    // read with an exception.
    op.sockets += socket
    return try {
      check(!op.done.get())
      network.network.bindSocket(socket)
      socket.connect(InetSocketAddress(host, tcpPort), timeout)
      socket.getOutputStream().write(request)
      val input = socket.getInputStream()
      // Loops until exactly size bytes arrive, because one read may return fewer; end of stream
      // (-1) throws EOFException, and coerceAtLeast(1) keeps soTimeout from becoming 0, which
      // would mean no timeout.
      fun receive(size: Int): ByteArray {
        val bytes = ByteArray(size)
        var offset = 0
        while (offset < size) {
          check(!op.done.get() && foreground())
          val remaining = (deadline - System.nanoTime()) / 1_000_000
          check(remaining > 0)
          socket.soTimeout = remaining.toInt().coerceAtLeast(1)
          val read = input.read(bytes, offset, size - offset)
          if (read <= 0) throw EOFException()
          offset += read
        }
        return bytes
      }
      // The 7-byte MBAP header holds the transaction id, protocol id and length (2 bytes each)
      // plus the unit id; the big-endian length counts the unit, function and byte-count bytes
      // plus the data, so count 25 expects 53, and the remaining 52 bytes are then read.
      val header = receive(7)
      val length = ((header[4].toInt() and 0xff) * 256) + (header[5].toInt() and 0xff)
      require(length == 3 + count * 2) { "Unexpected reply size." }
      // After parsing, the operation, foreground state and Wi-Fi are checked again, so a reply is
      // discarded if any of them changed during the read.
      ReadProtocol.parse(header + receive(length - 1), identifier, unitId, count, functionCode, directUnitZero)
        .also { check(!op.done.get() && foreground() && wifi() == network) }
    } finally {
      op.sockets -= socket
      socket.close()
    }
  }

  /**
   * For API devices, keeps at most the first 200 entries whose serial is 1 to 32 UTF-8 bytes and
   * whose vendor is 1 to 64 bytes; a non-nearby call with no such device resolves empty without
   * scanning.
   */
  private fun discoverEquipment(
    op: Operation,
    devices: List<Map<String, String>>,
    preferredHosts: List<String>,
    nearby: Boolean = false,
  ) {
    val network = wifi()
    val apiDevices = devices.take(200).filter {
      it["serial"].orEmpty().toByteArray().size in 1..32 &&
        it["vendor"].orEmpty().toByteArray().size in 1..64
    }
    if (network == null || (!nearby && apiDevices.isEmpty())) return op.finish(emptyList<Map<String, Any?>>())

    val key = "${network.network}/${network.ip}/${network.prefix}"
    val inverterHints = (appContext.reactContext?.takeIf { nearby }
      ?.let { equipmentBonjour.inverterHints(it, key, network.ip, network.prefix) }).orEmpty()
    val hints = (appContext.reactContext?.takeIf { !nearby }
      ?.let { equipmentBonjour.hints(it, key, network.ip, network.prefix) }).orEmpty()
    // The nearby plan is reset whenever the Wi-Fi network differs from the last nearby scan, so
    // hosts remembered on one network are never probed on another.
    val targets = if (nearby) {
      synchronized(nearbyHosts) {
        if (nearbyNetwork != network.network) {
          nearbyNetwork = network.network
          nearbyPlan.reset()
          nearbyHosts.clear()
        }
        nearbyPlan.next(emptyList(), network.ip, network.prefix, nearbyHosts.toList() + inverterHints.keys, nearby = true, advertised = inverterHints)
      }
    } else {
      equipmentPlan.next(apiDevices, network.ip, network.prefix, hints + preferredHosts)
    }
    val work = ConcurrentLinkedQueue(targets)
    if (work.isEmpty()) return op.finish(emptyList<Map<String, Any?>>())
    val found = ConcurrentHashMap<String, Map<String, Any?>>()
    val now = System.nanoTime()
    froniusAttempts.entries.removeIf { now - it.value > TimeUnit.SECONDS.toNanos(60) }
    // The last worker to exit settles the operation with whatever was found.
    val remaining = AtomicInteger(minOf(4, work.size))
    // The 5 s deadline returns the partial results only if the same Wi-Fi is still current, and an
    // empty list otherwise.
    op.futures += timer.schedule({
      op.finish(if (wifi() == network) found.values.toList() else emptyList<Map<String, Any?>>())
    }, 5, TimeUnit.SECONDS)
    repeat(remaining.get()) {
      op.futures += workers.submit {
        try {
          while (!op.done.get() && wifi() == network) {
            val (host, target) = work.poll() ?: break
            try {
              // Fronius targets use HTTP on port 80, while every other driver uses a Modbus read
              // with a 1000 ms budget, and huawei targets set directUnitZero.
              val observations = if (target.driver == "fronius-api") {
                readFroniusIdentity(op, network, host)
              } else {
                val words = read(op, network, host, target.unit, target.start, target.count, 1000, target.function, target.port, target.driver == "huawei")
                val base = EquipmentDiscoveryProtocol.observe(words, target)
                // The nearby SunSpec path makes a second read of 2 registers at 40004 plus the
                // fourth word of the first reply.
                if (nearby && target.driver == "sunspec" && base != null) {
                  val model = read(op, network, host, target.unit, 40004 + words[3], 2, 1000, tcpPort = target.port)
                  // Nearby results only accept the listed model ids with a block length of 1..255.
                  if (model.size == 2 && model[0] in setOf(101, 102, 103, 111, 112, 113) && model[1] in 1..255) {
                    listOf(base + ("inverterModelId" to model[0]))
                  } else emptyList()
                } else listOfNotNull(base)
              }
              observations.forEach { observation ->
                if (nearby || EquipmentDiscoveryProtocol.authorised(observation, apiDevices)) {
                  // The key deduplicates by host, port, vendor and serial, and putIfAbsent keeps
                  // the first observation.
                  found.putIfAbsent("$host:${target.port}:${observation["vendor"]}:${observation["serial"]}", observation + ("host" to host))
                  // Remembers the host only while this operation is live on the same network, and
                  // only until eight hosts are held.
                  if (nearby) synchronized(nearbyHosts) {
                    if (!op.done.get() && nearbyNetwork == network.network && nearbyHosts.size < 8) nearbyHosts += host
                  }
                }
              }
            } catch (_: Exception) {
            }
          }
        } finally {
          // Settles with the same Wi-Fi check as the timer, and whichever of the two runs first
          // wins.
          if (remaining.decrementAndGet() == 0) op.finish(if (wifi() == network) found.values.toList() else emptyList<Map<String, Any?>>())
        }
      }
    }
  }

  private fun readFroniusIdentity(op: Operation, network: Wifi, host: String): List<Map<String, Any?>> {
    val body = readFroniusBody(op, network, host, "identity", 1000)
    // Malformed JSON throws here, and the per-target catch in discoverEquipment skips that host.
    return FroniusIdentity.observations(JSONObject(body.toString(Charsets.UTF_8)).let(::froniusObjectMap))
  }

  /**
   * Converts nested JSONObjects into maps recursively and leaves other values unchanged; for
   * example, {"a":{"b":1}} becomes a map from a to a map from b to 1.
   */
  private fun froniusObjectMap(obj: JSONObject): Map<String, Any?> = obj.keys().asSequence().associateWith { key ->
    when (val value = obj.get(key)) {
      is JSONObject -> froniusObjectMap(value)
      else -> value
    }
  }

  private fun readFroniusBody(op: Operation, network: Wifi, host: String, driver: String, timeout: Int): ByteArray {
    check(!op.done.get() && foreground() && wifi() == network)
    require(ReadProtocol.onSubnet(host, network.ip, network.prefix))
    val now = System.nanoTime()
    // Checking and recording under one lock keeps two workers from both passing the 4 s spacing
    // for a host, and the attempt is recorded even if the request then fails.
    synchronized(froniusAttempts) {
      val last = froniusAttempts[host]
      check(last == null || now - last >= TimeUnit.SECONDS.toNanos(4))
      froniusAttempts[host] = now
    }
    val deadline = now + timeout.toLong() * 1_000_000
    val socket = Socket()
    op.sockets += socket
    try {
      check(!op.done.get())
      network.network.bindSocket(socket)
      socket.connect(InetSocketAddress(host, 80), timeout)
      socket.getOutputStream().write(FroniusIdentity.request(host, driver))
      val input = socket.getInputStream()
      val output = ByteArrayOutputStream()
      val buffer = ByteArray(8192)
      // Accumulates the response and asks FroniusIdentity.body after each read whether a body can
      // be taken, passing whether the stream ended; a socket timeout or a failed check ends the
      // loop with an exception.
      while (true) {
        check(!op.done.get() && foreground() && wifi() == network)
        val remaining = (deadline - System.nanoTime()) / 1_000_000
        check(remaining > 0)
        socket.soTimeout = remaining.toInt().coerceAtLeast(1)
        val read = input.read(buffer)
        if (read > 0) output.write(buffer, 0, read)
        val body = FroniusIdentity.body(output.toByteArray(), read < 0)
        if (body != null) {
          check(!op.done.get() && foreground() && wifi() == network)
          return body
        }
      }
    } finally {
      op.sockets -= socket
      socket.close()
    }
  }

  /**
   * Accepts at most 100 serials, and only those of exactly ten uppercase letters or digits; if
   * none remain, or there is no Wi-Fi, it resolves an empty list.
   */
  private fun discover(op: Operation, serials: List<String>, preferredHosts: List<String>) {
    val network = wifi()
    val expected = serials.take(100).filter { it.matches(Regex("[A-Z0-9]{10}")) }.toSet()
    if (network == null || expected.isEmpty()) return op.finish(emptyList<Map<String, Any?>>())

    val work = ConcurrentLinkedQueue(window.next(network.ip, network.prefix, preferredHosts))
    if (work.isEmpty()) return op.finish(emptyList<Map<String, Any?>>())
    val found = ConcurrentHashMap<String, Map<String, Any?>>()
    val remaining = AtomicInteger(minOf(4, work.size))
    op.futures += timer.schedule({ op.finish(found.values.toList()) }, 5, TimeUnit.SECONDS)

    repeat(remaining.get()) {
      op.futures += workers.submit {
        try {
          // Workers stop early once every expected serial has been found.
          while (!op.done.get() && found.size < expected.size) {
            val host = work.poll() ?: break
            try {
              val words = read(op, network, host, 1, 0, 25, 800)
              // Registers 3 to 7 hold ten ASCII bytes, high byte first; for example, the word
              // 0x4142 gives "AB".
              val serial = words.subList(3, 8)
                .flatMap { listOf((it ushr 8).toByte(), it.toByte()) }
                .toByteArray()
                .toString(Charsets.US_ASCII)
              if (serial in expected) found.putIfAbsent(serial, mapOf("host" to host, "serial" to serial, "words" to words))
            } catch (_: Exception) {
            }
          }
        } finally {
          if (remaining.decrementAndGet() == 0) op.finish(found.values.toList())
        }
      }
    }
  }

  /**
   * Tracks one call from begin to its single settlement, with the sockets and futures that finish
   * must close and cancel.
   */
  private inner class Operation(val promise: Promise, val busy: AtomicBoolean) {
    val done = AtomicBoolean(false)
    val sockets = ConcurrentHashMap.newKeySet<Socket>()
    val futures = ConcurrentHashMap.newKeySet<Future<*>>()

    fun finish(value: Any? = null, error: String? = null) {
      // The compare-and-set makes finish idempotent, so later calls from the timer, workers or
      // stopAll are ignored.
      if (!done.compareAndSet(false, true)) return
      sockets.forEach {
        try {
          it.close()
        } catch (_: Exception) {
        }
      }
      // cancel(true) interrupts running workers and drops the pending deadline task.
      futures.forEach { it.cancel(true) }
      operations -= this
      // The busy flag is cleared before the promise settles, so JavaScript can start the next call
      // as soon as it sees the result.
      busy.set(false)
      if (error == null) promise.resolve(value) else promise.reject("LOCAL_READ", error, null)
    }
  }
}
