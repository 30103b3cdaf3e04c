package com.lanlerix

import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.android.billingclient.api.AccountIdentifiers
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.lanlerix.app.MainActivity
import com.lanlerix.app.MainApplication
import com.lanlerix.local.StoreCheckoutRules
import com.lanlerix.start.Start
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sitedevices.SiteDevices

/** One test for each job of the app, through the app as the start joins it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
  /**
   * Its "wifi" settings give the address, prefix and SSID that boot joins; getJSONObject throws if
   * that object is absent, where Start.run falls back to defaults.
   */
  private val devices = SiteDevices(File("example/devices.json"))
  private lateinit var app: ActivityController<MainActivity>
  /**
   * A getter, so each use reads the host of whatever activity app holds at that moment.
   */
  private val host get() = Start.host(app.get())
  /**
   * Every socket that silent opened, closed after the test so its port is free and its accept
   * thread ends.
   */
  private val silent = mutableListOf<ServerSocket>()

  @Before fun boot() { app = Start.boot(devices.settings.getJSONObject("wifi")) }

  @After fun close() {
    devices.close()
    // Closing a ServerSocket makes its blocked accept throw, which ends that socket's daemon
    // thread through the empty catch.
    silent.forEach { it.close() }
  }

  /**
   * Gives the Settled whatever the outcome; the varargs go over as a plain list, the way Start.run
   * passes parsed JSON arguments.
   */
  private fun call(function: String, vararg arguments: Any?, module: String = "SolarLocal") =
    Start.settle { host.call(module, function, arguments.toList(), it) }

  /**
   * assertEquals(message, null, code): a rejection fails the test and shows its message, so only a
   * resolved call yields its value.
   */
  private fun value(function: String, vararg arguments: Any?, module: String = "SolarLocal"): Any? =
    call(function, *arguments, module = module).also { assertEquals(it.message, null, it.code) }.value

  /** A host that takes connections on this port and never answers them, or answers [cut] and hangs up. */
  private fun silent(port: Int, cut: String? = null) = ServerSocket().apply {
    bind(InetSocketAddress("10.77.0.50", port))
    silent += this
    thread(isDaemon = true) {
      // Accepted sockets stay referenced and unclosed, so the app sees a connection that sends
      // nothing rather than one that closes.
      val held = mutableListOf<Socket>()
      // With cut, each connection gets those characters as ISO-8859-1 bytes, one byte per char,
      // and is closed at once.
      try { while (true) accept().let { if (cut == null) held += it else it.use { it.getOutputStream().write(cut.toByteArray(Charsets.ISO_8859_1)) } } } catch (_: Exception) {}
    }
  }

  /** Starts a call and, while it runs, does [during] before waiting for it to settle. */
  private fun interrupted(function: String, vararg arguments: Any?, during: () -> Unit) = Start.settle {
    host.call("SolarLocal", function, arguments.toList(), it)
    // The call is already running; the 300 ms wait lets it reach its socket wait before during
    // acts, and settle then waits for the outcome.
    Thread.sleep(300)
    during()
  }

  /** Services found in quick succession, on a phone that runs one resolve at a time. */
  private fun announce(type: String, port: Int, vararg addresses: String) {
    // Uses the shadow of the live activity's NsdManager, so only listeners that the app registered
    // are called.
    val nsd = shadowOf(app.get().getSystemService(NsdManager::class.java))
    val found = addresses.map { address -> NsdServiceInfo().apply { serviceName = "device-$address"; serviceType = type } }
    // Every listener for the type hears every service before any resolve completes, so the app
    // faces several services at once.
    found.forEach { service -> nsd.getDiscoveryListeners(type)!!.forEach { it.onServiceFound(service) } }
    // Resolves started while the first one runs fail as already active.
    val refused = found.drop(1).flatMap { service -> nsd.getResolveListeners(service).orEmpty().onEach { it.onResolveFailed(service, NsdManager.FAILURE_ALREADY_ACTIVE) } }
    // Each service then resolves to its address and the given port through every resolve listener
    // except the refused ones, so a listener added after a refusal does get the result.
    found.zip(addresses).forEach { (service, address) ->
      val resolved = NsdServiceInfo().apply { serviceName = service.serviceName; serviceType = type; host = InetAddress.getByName(address); this.port = port }
      (nsd.getResolveListeners(service).orEmpty() - refused.toSet()).forEach { it.onServiceResolved(resolved) }
    }
  }

  /**
   * Twenty-five words, 8 given plus 17 zeros: the count that readRegisters asks for from register
   * 0.
   */
  private val identity = listOf(5, 0, 260, 16706, 12594, 13108, 13622, 14136) + List(17) { 0 }
  /**
   * Ninety-four words, 1 at index 0 and 16 at index 10. 16 is the currentAmps that inspect reports
   * and what register 108 reads before any send.
   */
  private val settings = List(94) { if (it == 0) 1 else if (it == 10) 16 else 0 }
  /**
   * targetAmps 20 stays under maximumAmps 32, and the network matches the address and mask that
   * wifiNetwork reports.
   */
  private val target = JSONObject("""{"profile": "deye-p3-v105.1", "productId": "0_5411_1", "serial": "AB12345678", "maximumAmps": 32,
    "targetAmps": 20, "host": "10.77.0.2", "network": {"ip": "10.77.0.1", "mask": "255.255.255.0"}}""")
  private fun now() = System.currentTimeMillis() / 1000.0
  /**
   * Copies target through its JSON text, so put never changes the shared object; expiresAt is 30 s
   * after now.
   */
  private fun inspect(host: String = "10.77.0.2") = JSONObject(target.toString()).put("host", host).put("expiresAt", now() + 30).toString()
  /**
   * expected carries the words the app must find before writing. The permit copy drops network and
   * sets state COMMITTED, approvedBefore equal to settings and, by default, an expiry 10 s ahead.
   */
  private fun permit(id: String, expires: Double = now() + 10) = JSONObject().put("expected", JSONObject(target.toString()).put("settingsWords", JSONArray(settings)).put("identityWords", JSONArray(identity)))
    .put("permit", JSONObject(target.toString()).apply { remove("network") }.put("id", id).put("state", "COMMITTED").put("deliveryAllowed", true).put("unitId", 1).put("port", 502).put("register", 108)
      .put("functionCode", 16).put("approvedBefore", JSONArray(settings)).put("expiresAt", expires)).toString()
  /**
   * The lower-case mac is accepted and upper-cased by IrProtocol.mac; the default expiry is 25 s
   * ahead.
   */
  private fun irPermit(id: String, expires: Double = now() + 25) = JSONObject().put("id", id).put("host", "10.77.0.8").put("mac", "a4:cf:12:34:56:78")
    .put("expiresAt", expires).put("command", "IRhvac").put("payload", JSONObject().put("Vendor", "DAIKIN").put("Temp", 24)).toString()
  /**
   * Purchases are seeded under the upper-cased token, yet the receipt must carry the token in this
   * lower-case form.
   */
  private val account = "3f2b8c1e-5a4d-4e6f-9b7a-1c2d3e4f5a6b"
  /**
   * Map plus puts the later pairs last, so a pair here that reuses a default key overrides it.
   */
  private fun store(vararg pairs: Pair<String, Any?>) = mapOf("accountToken" to account, "productIds" to listOf("site_monthly")) + pairs

  @Test fun startsTheApp() {
    val application = app.get().application as MainApplication
    // Exactly these two modules are registered in the host.
    assertEquals(setOf("SolarLocal", "DirectorStore"), Start.host(app.get()).modules.keys)
    // Set to CANARY first, so the next assertion proves that onCreate sets STABLE again.
    DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.CANARY
    application.onCreate()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    val changed = Configuration().apply { fontScale = 1.3f }
    var seen: Configuration? = null
    application.registerComponentCallbacks(object : ComponentCallbacks {
      override fun onConfigurationChanged(newConfig: Configuration) { seen = newConfig }

      override fun onLowMemory() {}
    })
    application.onConfigurationChanged(changed)
    // This is an identity comparison: the application must pass the very Configuration it got on
    // to registered callbacks.
    assertTrue(seen === changed)
  }

  @Test fun mainScreenLifecycleAndBack() {
    assertEquals("main", app.get().reactActivityDelegate.mainComponentName)
    // Once paused, readRegisters is refused; after resume, the same read returns the identity
    // words.
    app.pause()
    assertEquals("Keep the app open to collect local readings.", call("readRegisters", "10.77.0.2", 1, 0, 25).message)
    app.resume()
    assertEquals(identity, value("readRegisters", "10.77.0.2", 1, 0, 25))
    // Back on the main screen finishes the activity.
    app.get().onBackPressed()
    assertTrue(app.get().isFinishing)
  }

  @Test fun wifiNetwork() {
    val network = value("wifiNetwork") as Map<*, *>
    assertEquals("10.77.0.1" to "255.255.255.0", network["ip"] to network["mask"])
    // With no network left, wifiNetwork resolves null rather than rejecting.
    shadowOf(app.get().getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
    assertEquals(null, value("wifiNetwork"))
  }

  @Test fun currentWifiSsid() = assertEquals("Site", value("currentWifiSsid"))

  @Test fun readRegisters() = assertEquals(identity, value("readRegisters", "10.77.0.2", 1, 0, 25))

  @Test fun readInputRegisters() {
    assertEquals(listOf(0, 4200), value("readInputRegisters", "10.77.0.3", 1, 5016, 2))
    // A start of 5016 for two words is served; one register later with the same count is refused
    // as an unsupported range.
    assertEquals("Unsupported Sungrow reading range.", call("readInputRegisters", "10.77.0.3", 1, 5017, 2).message)
  }

  @Test fun readFronius() {
    val flow = value("readFronius", "10.77.0.7", "powerFlow") as Map<*, *>
    // Each value comes back as a Double; P_Akku is null in the reply and stays null.
    assertEquals(mapOf("P_PV" to 3120.5, "P_Grid" to -1500.2, "P_Load" to -1620.3, "P_Akku" to null), flow["Site"])
    assertEquals(mapOf("1" to mapOf("SOC" to 64.5)), flow["Inverters"])
  }

  @Test fun discover() {
    val found = value("discover", listOf("AB12345678"), emptyList<String>()) as List<*>
    assertEquals(listOf("10.77.0.2"), found.map { (it as Map<*, *>)["host"] })
  }

  @Test fun discoverEquipment() {
    val listed = listOf("Huawei" to "HW12345678", "Fronius International GmbH" to "28136344", "SunSpec Co" to "SS12345678", "Deye" to "AB12345678")
    val found = mutableMapOf<Any?, Any?>()
    // Sweeps come in batches, so up to eight calls run until all four listed serials are found.
    // Each reply maps a serial to its host, and AB12345678 is found at .2 although no hint names
    // that address.
    repeat(8) {
      if (found.size < 4) (value("discoverEquipment", listed.map { (v, s) -> mapOf("vendor" to v, "serial" to s) }, listOf("10.77.0.4", "10.77.0.6", "10.77.0.7")) as List<*>)
        .forEach { found[(it as Map<*, *>)["serial"]] = it["host"] }
    }
    assertEquals(mapOf("HW12345678" to "10.77.0.6", "28136344" to "10.77.0.7", "SS12345678" to "10.77.0.4", "AB12345678" to "10.77.0.2"), found)
  }

  @Test fun discoverNearbyEquipment() {
    val found = mutableMapOf<Any?, Any?>()
    repeat(8) {
      // The service is announced only before the second call, so later calls can use its port-502
      // advert for .4, while .2 and .3 are found without one.
      if (it == 1) announce("_modbus._tcp.", 502, "10.77.0.4")
      (value("discoverNearbyEquipment") as List<*>).forEach { found[(it as Map<*, *>)["vendor"]] = it["host"] }
    }
    assertEquals(mapOf("Deye" to "10.77.0.2", "Sungrow" to "10.77.0.3", "SunSpec Co" to "10.77.0.4"), found)
  }

  @Test fun stopAndLifecycleSettleOpenWork() {
    // Both ports on .50 hold connections open, so each call below is still running when
    // interrupted acts.
    silent(502)
    silent(80)
    assertEquals("Local collection stopped.", interrupted("readRegisters", "10.77.0.50", 1, 0, 25) { call("stop") }.message)
    // Pausing the activity rejects open IR work with code LOCAL_IR.
    val ir = interrupted("irProbe", "10.77.0.50", emptyMap<String, String>()) { app.pause() }
    assertEquals("LOCAL_IR" to "Local A/C operation stopped. No automatic retry will occur.", ir.code to ir.message)
    app.resume()
    // Destroying the activity rejects an open inspect, and the message tells the caller to
    // reconcile rather than resend.
    val control = interrupted("inverterControlInspect", inspect("10.77.0.50")) { app.destroy() }
    assertEquals("Phone control stopped. Reconcile the server command; never resend it.", control.message)
  }

  @Test fun irProbe() {
    val probed = value("irProbe", "10.77.0.9", mapOf("user" to "admin", "password" to "s3cret")) as Map<*, *>
    assertEquals(listOf("A4:CF:12:9A:BC:DE", "ir-office", "14.2.0(ir)"), listOf(probed["mac"], probed["hostname"], probed["firmware"]))
    // Wrong credentials give the same rejection as no answer at all.
    assertEquals("No verified Tasmota response. Check site Wi-Fi, the address and private logger credentials.", call("irProbe", "10.77.0.9", mapOf("user" to "admin", "password" to "wrong")).message)
  }

  @Test fun irDiscoverHosts() {
    val found = value("irDiscoverHosts", listOf("10.77.0.8", "10.77.0.9")) as Map<*, *>
    assertEquals(listOf("10.77.0.8"), (found["observations"] as List<*>).map { (it as Map<*, *>)["host"] })
    // A host that gives no observation, here .9 probed with no credentials, still counts as
    // completed.
    assertEquals(setOf("10.77.0.8", "10.77.0.9"), (found["completedHosts"] as List<*>).toSet())
  }

  @Test fun irDiscover() {
    val found = Start.settle {
      // With an empty hint list, the loggers come only from the announced _http._tcp. services.
      host.call("SolarLocal", "irDiscover", listOf(emptyList<String>()), it)
      // The Deye at .2 answers no Tasmota status; the logger at .40 is found right after it.
      announce("_http._tcp.", 80, "10.77.0.2", "10.77.0.40")
    }.value as List<*>
    assertEquals(setOf("A4:CF:12:34:56:78", "A4:CF:12:00:00:40"), found.map { (it as Map<*, *>)["mac"] }.toSet())
  }

  @Test fun irSendOncePerPermit() {
    // The same permit id succeeds once and its repeat resolves as rejected, as does a new id whose
    // expiry has already passed.
    assertEquals("sent", (value("irSend", irPermit("ir-1"), emptyMap<String, String>()) as Map<*, *>)["status"])
    assertEquals("rejected", (value("irSend", irPermit("ir-1"), emptyMap<String, String>()) as Map<*, *>)["status"])
    assertEquals("rejected", (value("irSend", irPermit("ir-2", now() - 1), emptyMap<String, String>()) as Map<*, *>)["status"])
  }

  @Test fun irStop() {
    silent(80)
    val stopped = interrupted("irProbe", "10.77.0.50", emptyMap<String, String>()) { call("irStop") }
    assertEquals("Local A/C operation stopped. No automatic retry will occur.", stopped.message)
  }

  @Test fun inverterControlInspect() {
    val inspected = value("inverterControlInspect", inspect()) as Map<*, *>
    // currentAmps 16 is word 10 of settings.
    assertEquals(listOf(identity, settings, 16), listOf(inspected["identityWords"], inspected["settingsWords"], inspected["currentAmps"]))
  }

  @Test fun inverterControlSendOncePerPermit() {
    val sent = value("inverterControlSend", permit("permit-1")) as Map<*, *>
    // A verified send returns the settings read back, with word 10 now 20, and register 108 then
    // reads 20.
    assertEquals("verified" to 20, sent["status"] to (sent["settingsWords"] as List<*>)[10])
    assertEquals(listOf(20), value("readRegisters", "10.77.0.2", 1, 108, 1))
    // Reusing permit-1 writes nothing and resolves with status not_sent rather than a rejection.
    assertEquals("not_sent", (value("inverterControlSend", permit("permit-1")) as Map<*, *>)["status"])
  }

  @Test fun inverterControlStop() {
    silent(502)
    val stopped = interrupted("inverterControlInspect", inspect("10.77.0.50")) { call("inverterControlStop") }
    assertEquals("Phone control stopped. Reconcile the server command; never resend it.", stopped.message)
  }

  @Test fun storeConstants() {
    // The checkout build flag is false, which purchaseSubscriptionIsOffInThisBuild relies on.
    assertEquals(mapOf("receiptSchema" to "store-receipts-v1", "checkoutSchema" to "store-checkout-v1", "checkoutBuildEnabled" to false), host.modules["DirectorStore"]!!.constants)
  }

  @Test fun currentPurchases() {
    // No purchases are seeded yet, so the result is an empty list, not a rejection.
    assertEquals(emptyList<Any>(), value("currentPurchases", store("userInitiated" to true), module = "DirectorStore"))
    // A purchase time of 1_700_000_000_000 ms must come back as purchasedAt 1_700_000_000.0 s.
    BillingClient.subscriptions += Purchase(listOf("site_monthly"), Purchase.PurchaseState.PURCHASED, 1, 1_700_000_000_000, "token-1", AccountIdentifiers(account.uppercase()))
    try {
      val receipt = (value("currentPurchases", store("userInitiated" to false), module = "DirectorStore") as List<*>).single() as Map<*, *>
      assertEquals(listOf("site_monthly", account, "purchased", 1_700_000_000.0), listOf(receipt["productId"], receipt["accountToken"], receipt["state"], receipt["purchasedAt"]))
    } finally {
      // The list is reached through the class rather than an instance, so it is cleared even on
      // failure to keep other tests unseeded.
      BillingClient.subscriptions.clear()
    }
  }

  @Test fun subscriptionOffers() {
    val monthly = ProductDetails.PricingPhase("P1M", 1, 0, 4_990_000, "€4.99", "EUR")
    val yearly = ProductDetails.PricingPhase("P1Y", 1, 0, 49_990_000, "€49.99", "EUR")
    BillingClient.products += ProductDetails("site_monthly", BillingClient.ProductType.SUBS, "Site", listOf(
      ProductDetails.SubscriptionOfferDetails("monthly", null, "offer-token", ProductDetails.PricingPhases(listOf(monthly))),
      ProductDetails.SubscriptionOfferDetails("yearly", null, "offer-token-2", ProductDetails.PricingPhases(listOf(yearly))),
    ))
    try {
      val offer = (value("subscriptionOffers", store("userInitiated" to true), module = "DirectorStore") as List<*>).single() as Map<*, *>
      // The product carries two offers, but only the monthly base plan comes back.
      assertEquals("monthly", offer["basePlanId"])
      // Offers expire 300 s after the call, checked to within 5 s.
      assertEquals(now() + 300, offer["expiresAt"] as Double, 5.0)
    } finally {
      BillingClient.products.clear()
    }
  }

  @Test fun purchaseSubscriptionIsOffInThisBuild() {
    val request = mapOf("accountToken" to account, "offerKey" to "0b6a3c52-0f4e-4a43-8c1d-2e5f6a7b8c9d", "checkoutEnabled" to true)
    // Checkout stays refused even with checkoutEnabled true in the request.
    assertEquals("Checkout has not been activated for this app build.", call("purchaseSubscription", request, module = "DirectorStore").message)
  }

  /** The store check is under way (its first step ran on the main looper) when [during] comes. */
  private fun storeInterrupted(during: () -> Unit) = Start.settle {
    host.call("DirectorStore", "currentPurchases", listOf(store("userInitiated" to true)), it)
    // Runs exactly one queued main-looper task, so the check has started but not finished when
    // during comes.
    shadowOf(Looper.getMainLooper()).runOneTask()
    during()
  }.message

  @Test fun storeOperationInterrupted() {
    assertEquals(StoreCheckoutRules.INTERRUPTED, storeInterrupted { app.pause() })
    app.resume()
    // Destroying the Expo host also rejects the open check with INTERRUPTED.
    assertEquals(StoreCheckoutRules.INTERRUPTED, storeInterrupted { host.destroy() })
  }

  @Test fun busyAndOffSubnetWorkIsRefused() {
    silent(502)
    val deadline = interrupted("readRegisters", "10.77.0.50", 1, 0, 25) {
      // A second local read while the first waits on .50 is refused at once with LOCAL_BUSY.
      assertEquals("LOCAL_BUSY", call("readInputRegisters", "10.77.0.3", 1, 5016, 2).code)
    }
    // The held-open read ends with the read-deadline rejection.
    assertEquals("The inverter did not respond before the read deadline.", deadline.message)
    // The phone on 10.77.0.16/28: the devices at .2 and .8 answer, but lie off its subnet.
    Start.join(app.get(), "10.77.0.17", 28, "Site")
    assertEquals("The local inverter address or Wi-Fi connection is unavailable.", call("readRegisters", "10.77.0.2", 1, 0, 25).message)
    assertEquals("Choose a bounded batch on the current site Wi-Fi.", call("irDiscoverHosts", listOf("10.77.0.8")).message)
    // This inspect names the phone's new network, yet its target .2 lies outside it, so the call
    // is refused.
    val offSubnet = JSONObject(inspect()).put("network", JSONObject().put("ip", "10.77.0.17").put("mask", "255.255.255.240")).toString()
    assertEquals("The phone could not verify the inverter command. Reconcile its outcome; no automatic resend.", call("inverterControlInspect", offSubnet).message)
  }

  @Test fun nothingStartsOutOfTheForeground() {
    app.pause()
    // Paused before any call: each job below refuses or reports nothing instead of starting.
    assertEquals("Keep the app open on site Wi-Fi and finish the current local operation.", call("irProbe", "10.77.0.8", emptyMap<String, String>()).message)
    // inverterControlSend resolves not_sent rather than rejecting while in the background.
    assertEquals("not_sent", (value("inverterControlSend", permit("permit-1")) as Map<*, *>)["status"])
    // The SSID reads as null while paused.
    assertEquals(null, value("currentWifiSsid"))
    assertEquals("Open site billing while the app is in the foreground.", call("currentPurchases", store("userInitiated" to true), module = "DirectorStore").message)
  }

  @Test fun offWifiNothingIsReached() {
    shadowOf(app.get().getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
    // With every network cleared, reads are refused and discovery resolves an empty list.
    assertEquals("The local inverter address or Wi-Fi connection is unavailable.", call("readRegisters", "10.77.0.2", 1, 0, 25).message)
    assertEquals(emptyList<Any>(), value("discover", listOf("AB12345678"), emptyList<String>()))
  }

  @Test fun expiredInverterPermitWritesNothing() {
    // A permit that expired a second ago writes nothing, so register 108 still reads 16.
    assertEquals("not_sent", (value("inverterControlSend", permit("permit-2", now() - 1)) as Map<*, *>)["status"])
    assertEquals(listOf(16), value("readRegisters", "10.77.0.2", 1, 108, 1))
  }

  @Test fun repliesCutShortAreRejected() {
    // Port 502 answers each connection with these few bytes and closes.
    silent(502, "\u0000\u0001\u0000\u0000\u0000\u0035\u0001\u0003")
    // A whole Tasmota status reply, but shorter than the length that its header gives.
    val status = """{"StatusNET": {"IPAddress": "10.77.0.50", "Mac": "A4:CF:12:00:00:50", "Hostname": "cut"}, "StatusFWR": {"Version": "14.2.0"}}"""
    // Content-Length claims 40 bytes more than the body that is sent before the close.
    silent(80, "HTTP/1.0 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${status.length + 40}\r\n\r\n$status")
    // Each cut reply is rejected with its own job's message rather than read as partial data.
    assertEquals("The inverter did not return a valid reading. Check site Wi-Fi and keep the app open.", call("readRegisters", "10.77.0.50", 1, 0, 25).message)
    assertEquals("Fronius collection requires the current site Wi-Fi.", call("readFronius", "10.77.0.50", "identity").message)
    assertEquals("No verified Tasmota response. Check site Wi-Fi, the address and private logger credentials.", call("irProbe", "10.77.0.50", emptyMap<String, String>()).message)
  }

  @Test fun storeRunsOneOperationAtATime() {
    // The first check gets a promise that ignores its outcome, and one main-looper task starts it,
    // so the second call finds it still open.
    val second = Start.settle { second ->
      host.call("DirectorStore", "currentPurchases", listOf(store("userInitiated" to true)), object : expo.modules.kotlin.Promise {
        override fun resolve(value: Any?) {}
        override fun reject(code: String, message: String?, cause: Throwable?) {}
      })
      shadowOf(Looper.getMainLooper()).runOneTask()
      host.call("DirectorStore", "currentPurchases", listOf(store("userInitiated" to true)), second)
    }
    // The second check is rejected while the first one is open.
    assertEquals("Another store receipt check is in progress.", second.message)
  }
}
