/*
 * Feeds hand-made frames, addresses, register words, HTTP replies and maps straight into the local
 * protocol objects, with no app running. Each test asserts the result, or that the call throws
 * IllegalArgumentException. Register words are built from text by text(). One shared permit and
 * expected pair serves the InverterControlProtocol tests, which treat 100 as the current time.
 */
package com.lanlerix

import com.lanlerix.local.DiscoveryWindow
import com.lanlerix.local.EquipmentDiscoveryPlan
import com.lanlerix.local.EquipmentDiscoveryProtocol
import com.lanlerix.local.FroniusDigest
import com.lanlerix.local.FroniusIdentity
import com.lanlerix.local.FroniusPowerFlow
import com.lanlerix.local.InverterControlProtocol
import com.lanlerix.local.IrHttpResponse
import com.lanlerix.local.IrProtocol
import com.lanlerix.local.ReadProtocol
import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the SolarLocal jobs rest on: framing, subnet checks, sweeps, device replies, permits. */
class ProtocolRulesTest {
  /**
   * Accepts only IllegalArgumentException or a subclass; the FroniusDigest cases use Exception
   * instead, since decoding and JSON errors are other types.
   */
  private fun fails(block: () -> Any?) { assertThrows(IllegalArgumentException::class.java) { block() } }
  /**
   * Keeps each value's low eight bits, so 0x83 becomes the byte -125.
   */
  private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
  /**
   * Packs text two bytes per big-endian word, zero-padded or cut to words*2 bytes; "A" in one word
   * gives 65*256 + 0 = 16640.
   */
  private fun text(value: String, words: Int) = value.toByteArray().copyOf(words * 2).let { b -> List(words) { (b[it * 2].toInt() and 0xff) * 256 + (b[it * 2 + 1].toInt() and 0xff) } }
  /**
   * The probe for a driver name; first throws NoSuchElementException if none matches.
   */
  private fun probe(driver: String) = EquipmentDiscoveryProtocol.probes.first { it.driver == driver }

  @Test fun modbusFramesAndReplies() {
    // Transaction 7, protocol 0, length 6, unit 1, function 3, start 0 and count 25, with each
    // field two bytes except unit and function.
    assertArrayEquals(bytes(0, 7, 0, 0, 0, 6, 1, 3, 0, 0, 0, 25), ReadProtocol.request(7, 1, 0, 25))
    // Unit 0 with start 30000 (bytes 0x75, 0x30) is built only with directUnitZero.
    assertArrayEquals(bytes(0, 1, 0, 0, 0, 6, 0, 3, 0x75, 0x30, 0, 25), ReadProtocol.request(1, 0, 30000, 25, directUnitZero = true))
    fails { ReadProtocol.request(1, 0, 30000, 25) }
    // A count of 126 registers is refused, as is a start of 0xffff with 2 words, which runs past
    // the last address.
    fails { ReadProtocol.request(1, 1, 0, 126) }
    fails { ReadProtocol.request(1, 1, 0xffff, 2) }
    val reply = bytes(0, 7, 0, 0, 0, 7, 1, 3, 4, 0, 5, 1, 4)
    // Byte count 4 holds two big-endian words: 0,5 is 5 and 1,4 is 260.
    assertEquals(listOf(5, 260), ReadProtocol.parse(reply, 7, 1, 2))
    // A transaction of 8 against the 7 sent, or an expected function of 4, throws. So does an
    // exception reply, whose function byte is 3 with the high bit set.
    fails { ReadProtocol.parse(reply, 8, 1, 2) }
    fails { ReadProtocol.parse(reply, 7, 1, 2, function = 4) }
    fails { ReadProtocol.parse(bytes(0, 7, 0, 0, 0, 3, 1, 0x83, 2), 7, 1, 2) }
  }

  @Test fun siteSubnetAdmitsOnlyOtherPrivateHostsOfTheSameNetwork() {
    assertTrue(ReadProtocol.onSubnet("10.77.0.20", "10.77.0.1", 24))
    // The phone's own address, the network and broadcast addresses, another /24, a public host and
    // a leading-zero octet are all refused.
    listOf("10.77.0.1", "10.77.0.0", "10.77.0.255", "10.78.0.20", "8.8.8.8", "10.77.0.020").forEach {
      assertEquals(it, false, ReadProtocol.onSubnet(it, "10.77.0.1", 24))
    }
    assertEquals(false, ReadProtocol.onSubnet("172.32.0.2", "172.32.0.1", 24))
    assertEquals("255.255.255.0", ReadProtocol.address(ReadProtocol.mask(24)))
    fails { ReadProtocol.mask(31) }
  }

  @Test fun discoveryWindowSweepsOutwardsAndResumes() {
    val window = DiscoveryWindow()
    val first = window.next("10.77.0.1", 24, listOf("10.77.0.9", "10.78.0.1", "10.77.0.9"))
    // Hints on the subnet come first and only once, and the off-subnet hint is dropped. The sweep
    // then steps out from the phone's .1 and skips .9, giving 16 addresses: 9, 2..8, 10..17.
    assertEquals(listOf(9) + (2..8) + (10..17), first.map { it.substringAfterLast('.').toInt() })
    // The next call resumes at .18 and does not repeat the hint .9.
    assertEquals("10.77.0.18", window.next("10.77.0.1", 24, listOf("10.77.0.9")).first())
    // From .100 the sweep alternates above and below: 101, 99, 102.
    assertEquals(listOf("10.0.0.101", "10.0.0.99", "10.0.0.102"), window.next("10.0.0.100", 24, emptyList()).take(3))
    window.reset()
    // After reset the sweep starts again from .2.
    assertEquals("10.77.0.2", window.next("10.77.0.1", 24, emptyList()).first())
    // A public phone address gives nothing.
    assertEquals(emptyList<String>(), window.next("8.8.8.8", 24, emptyList()))
  }

  @Test fun discoveryPlanProbesSelectedVendorsOncePerHostHintsFirst() {
    val plan = EquipmentDiscoveryPlan()
    // " DEYE " is trimmed and matched without case, so only the "deye" probe is planned, with the
    // hinted .40 first, over 16 hosts.
    val batch = plan.next(listOf(mapOf("vendor" to " DEYE ", "serial" to "AB12345678")), "10.77.0.1", 24, listOf("10.77.0.40"), now = 0)
    assertEquals("10.77.0.40" to probe("deye"), batch.first())
    assertEquals(16, batch.map { it.first }.toSet().size)
    assertEquals(setOf("deye"), batch.map { it.second.driver }.toSet())
    // Asked again at now = 1000, .40 gets its next probe, "sunspec", rather than a repeat.
    val next = plan.next(listOf(mapOf("vendor" to "Deye", "serial" to "AB12345678")), "10.77.0.1", 24, listOf("10.77.0.40"), now = 1000)
    assertEquals("10.77.0.40" to probe("sunspec"), next.first())
    val fronius = plan.next(listOf(mapOf("vendor" to "Fronius International GmbH", "serial" to "1")), "10.77.0.1", 24, emptyList())
    // This vendor selects only the "fronius-api" driver.
    assertEquals(setOf("fronius-api"), fronius.map { it.second.driver }.toSet())
    val nearbyPlan = EquipmentDiscoveryPlan()
    // In nearby mode, with nothing listed and .40 advertising port 1502, three calls give .40
    // "deye", "sungrow", then "sunspec" on 1502; other hosts in the first batch get only "deye".
    val nearby = List(3) { nearbyPlan.next(emptyList(), "10.77.0.1", 24, listOf("10.77.0.40"), nearby = true, advertised = mapOf("10.77.0.40" to setOf(1502))) }
    assertEquals(listOf("deye", "sungrow", "sunspec:1502"), nearby.map { batch -> batch.single { it.first == "10.77.0.40" }.second.let { if (it.driver == "sunspec") "sunspec:${it.port}" else it.driver } })
    assertEquals(setOf("deye"), nearby[0].filter { it.first != "10.77.0.40" }.map { it.second.driver }.toSet())
  }

  @Test fun equipmentObservationsForEachDriver() {
    // Words 0..2 as given, the serial in the next five words, then zeros to 25 words in all.
    val deye = listOf(5, 0, 260) + text("AB12345678", 5) + List(17) { 0 }
    assertEquals("Deye" to "AB12345678", EquipmentDiscoveryProtocol.observe(deye, probe("deye"))!!.let { it["vendor"] to it["serial"] })
    // A different value in word 2, or a list one word short, gives null.
    assertNull(EquipmentDiscoveryProtocol.observe(listOf(5, 0, 0x0201) + deye.drop(3), probe("deye")))
    assertNull(EquipmentDiscoveryProtocol.observe(deye.dropLast(1), probe("deye")))
    // Ten serial words, then a model word that observe turns into "SH3.0RS"; putting 1 in the last
    // word gives null.
    val sungrow = text("SG12345678", 10) + listOf(0x0D17, 0, 0)
    assertEquals("SH3.0RS", EquipmentDiscoveryProtocol.observe(sungrow, probe("sungrow"))!!["model"])
    assertNull(EquipmentDiscoveryProtocol.observe(sungrow.dropLast(1) + 1, probe("sungrow")))
    // The firmware joins the words 112 and 7 of the tail as its DSP and ARM parts.
    val goodwe = text("GW12345678", 8) + text("GW5K-ET", 5) + listOf(112, 0, 0, 7, 0)
    assertEquals("DSP:112; ARM:7", EquipmentDiscoveryProtocol.observe(goodwe, probe("goodwe"))!!["firmware"])
    val huawei = text("SUN2000-5KTL-M1", 15) + text("HW12345678", 10)
    assertEquals("HW12345678", EquipmentDiscoveryProtocol.observe(huawei, probe("huawei"))!!["serial"])
    // Changing the model text gives null even though the serial words stay the same.
    assertNull(EquipmentDiscoveryProtocol.observe(text("SUN3000-5KTL", 15) + huawei.drop(15), probe("huawei")))
    // Marker words, model id 1 and length 66, then the text blocks. Eight 0xffff words leave
    // firmware out, and a last word of 248 instead of 1 gives null.
    val sunspec = listOf(0x5375, 0x6E53, 1, 66) + text("SunSpec Co", 16) + text("SX-5000", 16) + List(8) { 0 } + List(8) { 0xffff } + text("SS1", 16) + 1
    val observed = EquipmentDiscoveryProtocol.observe(sunspec, probe("sunspec"))!!
    assertEquals(listOf("SunSpec Co", "SX-5000", "SS1", false), listOf(observed["vendor"], observed["model"], observed["serial"], "firmware" in observed))
    assertNull(EquipmentDiscoveryProtocol.observe(sunspec.dropLast(1) + 248, probe("sunspec")))
    assertNull(EquipmentDiscoveryProtocol.observe(emptyList(), probe("fronius-api")))
    // A zero byte followed by more text gives null, not a shortened string.
    assertNull(EquipmentDiscoveryProtocol.text(listOf(0x4100, 0x4100)))
    // Vendor names match ignoring case and trailing space, and the short name matches the longer
    // listed form.
    assertTrue(EquipmentDiscoveryProtocol.authorised(mapOf("vendor" to "Fronius", "serial" to "1"), listOf(mapOf("vendor" to "fronius international gmbh ", "serial" to "1"))))
    assertEquals(false, EquipmentDiscoveryProtocol.authorised(mapOf("vendor" to "SMA", "serial" to "1"), listOf(mapOf("vendor" to "Fronius", "serial" to "1"))))
  }

  private fun http(head: String, body: String) = "$head\r\n\r\n$body".toByteArray()

  @Test fun froniusBodyFraming() {
    val json = "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8"
    // The second argument says whether the connection has ended. With Content-Length 4 and a
    // 2-byte body, false gives null because more may come, and true throws.
    assertEquals("{}", FroniusIdentity.body(http("$json\r\nContent-Length: 2", "{}"), false)!!.decodeToString())
    assertNull(FroniusIdentity.body(http("$json\r\nContent-Length: 4", "{}"), false))
    fails { FroniusIdentity.body(http("$json\r\nContent-Length: 4", "{}"), true) }
    // Chunks of 3 and 4 bytes join into one 7-byte body.
    assertEquals("{\"a\":1}", FroniusIdentity.body(http("$json\r\nTransfer-Encoding: chunked", "3\r\n{\"a\r\n4\r\n\":1}\r\n0\r\n\r\n"), true)!!.decodeToString())
    // With neither a length nor chunking, the body is known only once the connection has ended.
    assertNull(FroniusIdentity.body(http(json, "{}"), false))
    assertEquals("{}", FroniusIdentity.body(http(json, "{}"), true)!!.decodeToString())
    // A non-200 status or a non-JSON content type throws.
    fails { FroniusIdentity.body(http("HTTP/1.1 404 Not Found\r\nContent-Type: application/json", "{}"), true) }
    fails { FroniusIdentity.body(http("HTTP/1.1 200 OK\r\nContent-Type: text/html", "{}"), true) }
  }

  private val head = mapOf("Status" to mapOf("Code" to 0), "RequestArguments" to mapOf("DeviceClass" to "Inverter"))

  @Test fun froniusIdentityReadsOnlyWellFormedDevices() {
    // Only key "1", with an integer DT and a serial without spaces, passes; "01", DT 1.5 and "with
    // space" are dropped.
    val data = mapOf("1" to mapOf("DT" to 1, "Serial" to "28136344"), "01" to mapOf("DT" to 1, "Serial" to "A"),
      "2" to mapOf("DT" to 1.5, "Serial" to "B"), "3" to mapOf("DT" to 1, "Serial" to "with space"))
    assertEquals(listOf("28136344"), FroniusIdentity.observations(mapOf("Head" to head, "Body" to mapOf("Data" to data))).map { it["serial"] })
    // A status code of 8 throws rather than giving an empty list.
    fails { FroniusIdentity.observations(mapOf("Head" to head + ("Status" to mapOf("Code" to 8)), "Body" to mapOf("Data" to data))) }
  }

  @Test fun froniusDigestAndPowerFlow() {
    val reply = FroniusDigest.digest("""{"Head": {"Status": {"Code": 0}}, "Body": {"Data": {"Site": {"P_PV": 10, "P_Akku": null}, "Inverters": {"1": {"SOC": 50.5}}}}}""".toByteArray())
    val flow = FroniusPowerFlow.observation(reply)
    // P_PV 10 becomes 10.0, and the absent P_Grid and P_Load read null, like the JSON null of
    // P_Akku.
    assertEquals(mapOf("P_PV" to 10.0, "P_Grid" to null, "P_Load" to null, "P_Akku" to null), flow["Site"])
    assertEquals(mapOf("1" to mapOf("SOC" to 50.5)), flow["Inverters"])
    // Data without Site is read as an identity reply.
    val identity = FroniusPowerFlow.observation(mapOf("Head" to head, "Body" to mapOf("Data" to mapOf("1" to mapOf("DT" to 1, "Serial" to "S1")))))
    assertEquals(listOf("S1"), (identity["devices"] as List<*>).map { (it as Map<*, *>)["serial"] })
    // DeviceClass Meter with empty Data is refused through FroniusIdentity.
    fails { FroniusPowerFlow.observation(mapOf("Head" to mapOf("Status" to mapOf("Code" to 0), "RequestArguments" to mapOf("DeviceClass" to "Meter")), "Body" to mapOf("Data" to emptyMap<String, Any>()))) }
    fails { FroniusPowerFlow.observation(mapOf("Head" to mapOf("Status" to mapOf("Code" to 1)), "Body" to mapOf("Data" to mapOf("Site" to emptyMap<String, Any>(), "Inverters" to emptyMap<String, Any>())))) }
    fails { FroniusPowerFlow.observation(mapOf("Head" to mapOf("Status" to mapOf("Code" to 0)), "Body" to mapOf("Data" to mapOf("Site" to mapOf("P_PV" to "10"), "Inverters" to emptyMap<String, Any>())))) }
    // Text after the root, a lone 0xC3 lead byte and an array root all throw.
    assertThrows(Exception::class.java) { FroniusDigest.digest("{} trailing".toByteArray()) }
    assertThrows(Exception::class.java) { FroniusDigest.digest(byteArrayOf('{'.code.toByte(), 0xC3.toByte(), '}'.code.toByte())) }
    assertThrows(Exception::class.java) { FroniusDigest.digest("[]".toByteArray()) }
  }

  /**
   * Reads the whole response from the stream, with a no-op callback.
   */
  private fun read(response: String) = IrHttpResponse.read(ByteArrayInputStream(response.toByteArray())) {}.decodeToString()

  @Test fun irHttpResponseFraming() {
    assertEquals("{}", read("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}"))
    assertEquals("{\"a\":1}", read("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\n{\"a\r\n4\r\n\":1}\r\n0\r\n\r\n"))
    // HTTP/1.0 with no length reads to the end of the stream.
    assertEquals("{}", read("HTTP/1.0 200 OK\r\n\r\n{}"))
    fails { read("HTTP/1.1 401 Unauthorized\r\nContent-Length: 2\r\n\r\n{}") }
    // A bare LF line end, a body short of its Content-Length, or both Content-Length and chunked
    // all throw.
    fails { read("HTTP/1.1 200 OK\nContent-Length: 2\r\n\r\n{}") }
    fails { read("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\n{}") }
    fails { read("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nTransfer-Encoding: chunked\r\n\r\n{}") }
  }

  @Test fun irProtocolRequestsCredentialsAndMacs() {
    // & becomes %26 and a space becomes %20, not +; the credentials come before cmnd.
    assertEquals("GET /cm?user=admin&password=a%26b%20c&cmnd=Status%205 HTTP/1.0\r\nHost: 10.77.0.9\r\nAccept: application/json\r\nConnection: close\r\n\r\n",
      IrProtocol.request("10.77.0.9", "Status 5", mapOf("user" to "admin", "password" to "a&b c")).decodeToString())
    assertTrue(IrProtocol.request("10.77.0.9", "Status 2", emptyMap()).decodeToString().startsWith("GET /cm?cmnd=Status%202 "))
    fails { IrProtocol.request("8.8.8.8", "Status 5", emptyMap()) }
    // A user without a password, or a control character in a value, throws.
    fails { IrProtocol.credentials(mapOf("user" to "admin")) }
    fails { IrProtocol.credentials(mapOf("user" to "admin", "password" to "new\nline")) }
    assertEquals("A4:CF:12:34:56:78", IrProtocol.mac("a4:cf:12:34:56:78"))
    fails { IrProtocol.mac("A4-CF-12-34-56-78") }
    val observed = IrProtocol.observation("10.77.0.8", mapOf("Mac" to "a4:cf:12:34:56:78", "Hostname" to "ir"), mapOf("Version" to "14.2.0"), null, 5.0)
    // sensors appears only when a sensor map is given.
    assertEquals(listOf("10.77.0.8", "A4:CF:12:34:56:78", "ir", "14.2.0", 5.0, false), listOf(observed["host"], observed["mac"], observed["hostname"], observed["firmware"], observed["observedAt"], "sensors" in observed))
  }

  @Test fun irPermitsAndOutcomes() {
    val permit = mapOf("id" to "ir-1", "host" to "10.77.0.8", "mac" to "a4:cf:12:34:56:78", "expiresAt" to 120.0, "command" to "IRhvac", "payload" to mapOf("Vendor" to "DAIKIN"))
    assertEquals(IrProtocol.Permit("ir-1", "10.77.0.8", "A4:CF:12:34:56:78", 120.0, "IRhvac", mapOf("Vendor" to "DAIKIN")), IrProtocol.permit(permit, 100.0))
    // Expiry 120 at now 100 passes. At now 120 it is not ahead, and at now 10 it is 110 s ahead,
    // beyond the 30 s window, so both throw.
    fails { IrProtocol.permit(permit, 120.0) }
    fails { IrProtocol.permit(permit, 10.0) }
    // Only IRhvac or IRsend, an id without spaces and a map payload pass.
    fails { IrProtocol.permit(permit + ("command" to "Power"), 100.0) }
    fails { IrProtocol.permit(permit + ("id" to "ir 1"), 100.0) }
    fails { IrProtocol.permit(permit + ("payload" to "{}"), 100.0) }
    // An IRHVAC echo counts as sent only when its Vendor matches the payload's, and IRsend needs
    // Done. A reply under another command's name stays unknown.
    assertEquals("sent", IrProtocol.outcome(mapOf("IRHVAC" to mapOf("Vendor" to "DAIKIN")), mapOf("Vendor" to "DAIKIN"), "IRhvac"))
    assertEquals("unknown", IrProtocol.outcome(mapOf("IRHVAC" to mapOf("Vendor" to "GREE")), mapOf("Vendor" to "DAIKIN"), "IRhvac"))
    assertEquals("sent", IrProtocol.outcome(mapOf("IRSend" to "Done"), emptyMap(), "IRsend"))
    assertEquals("unknown", IrProtocol.outcome(mapOf("IRSend" to "Invalid protocol"), emptyMap(), "IRsend"))
    assertEquals("unknown", IrProtocol.outcome(mapOf("IRSend" to "Done"), emptyMap(), "IRhvac"))
  }

  private val settings = List(94) { if (it == 10) 16 else 0 }
  private val identity = listOf(5, 0, 260) + text("AB12345678", 5) + List(17) { 0 }
  private val target = mapOf("profile" to "deye-p3-v105.1", "productId" to "0_5411_1", "serial" to "AB12345678", "maximumAmps" to 32,
    "targetAmps" to 20, "host" to "10.77.0.2")
  /**
   * Expires 5 s after the now of 100 used below.
   */
  private val permit = target + mapOf("id" to "p-1", "state" to "COMMITTED", "deliveryAllowed" to true, "unitId" to 1, "port" to 502,
    "register" to 108, "functionCode" to 16, "approvedBefore" to settings, "expiresAt" to 105.0)
  private val expected = target + mapOf("network" to mapOf("ip" to "10.77.0.1", "mask" to "255.255.255.0"), "settingsWords" to settings, "identityWords" to identity)

  @Test fun inverterControlPermits() {
    val granted = InverterControlProtocol.permit(mapOf("permit" to permit, "expected" to expected), 100.0)
    // The id, target amps and expiry carry over from the permit.
    assertEquals(listOf("p-1", 20, 105.0), listOf(granted.id, granted.target.targetAmps, granted.expires))
    // A state other than COMMITTED, or expected words or a targetAmps that differ from the
    // permit's, throws.
    fails { InverterControlProtocol.permit(mapOf("permit" to permit + ("state" to "PENDING"), "expected" to expected), 100.0) }
    fails { InverterControlProtocol.permit(mapOf("permit" to permit, "expected" to expected + ("settingsWords" to List(94) { 1 })), 100.0) }
    fails { InverterControlProtocol.permit(mapOf("permit" to permit, "expected" to expected + ("targetAmps" to 40)), 100.0) }
    // At now 94 the expiry is 11 s ahead and is refused; at 105 it has already been reached.
    fails { InverterControlProtocol.permit(mapOf("permit" to permit, "expected" to expected), 94.0) }
    fails { InverterControlProtocol.permit(mapOf("permit" to permit, "expected" to expected), 105.0) }
    // A serial one character off the identity's throws.
    fails { InverterControlProtocol.identity(identity, "AB12345679") }
  }

  @Test fun inverterControlPrepareAndAcknowledge() {
    val after = InverterControlProtocol.after(settings, 20)
    // prepare is true when the current words equal the approved ones and the amps are 16, and
    // false when already at the target of 20. Other amps or changed words throw.
    assertEquals(true, InverterControlProtocol.prepare(settings, settings, 16, 20))
    assertEquals(false, InverterControlProtocol.prepare(settings, after, 20, 20))
    fails { InverterControlProtocol.prepare(settings, settings, 17, 20) }
    fails { InverterControlProtocol.prepare(settings, InverterControlProtocol.after(settings, 18), 18, 20) }
    // Transaction 9, length 9, unit 1, function 16, register 108, one register, 2 bytes, value 20.
    assertArrayEquals(bytes(0, 9, 0, 0, 0, 9, 1, 16, 0, 108, 0, 1, 2, 0, 20), InverterControlProtocol.writeRequest(9, 20))
    InverterControlProtocol.verifyAck(bytes(0, 9, 0, 0, 0, 6, 1, 16, 0, 108, 0, 1), 9)
    // A wrong transaction, or an exception reply with function byte 0x90, throws.
    fails { InverterControlProtocol.verifyAck(bytes(0, 8, 0, 0, 0, 6, 1, 16, 0, 108, 0, 1), 9) }
    fails { InverterControlProtocol.verifyAck(bytes(0, 9, 0, 0, 0, 3, 1, 0x90, 2), 9) }
    // readRequest(1, 100, 1) is refused.
    fails { InverterControlProtocol.readRequest(1, 100, 1) }
  }
}
