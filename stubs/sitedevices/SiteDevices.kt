// Stand-ins for the site's devices (inverters on Modbus TCP, a Fronius inverter on its local HTTP
// Solar API, Tasmota IR loggers on HTTP): devices, not rebuilt. Each answers from its own state,
// given in a devices file, and prints each request it takes. They listen on 10.77.0.x addresses,
// which exist only inside the run's own network namespace (.ci/site/bin/java).
package sitedevices

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread
import org.json.JSONObject

class SiteDevices(file: File) : Closeable {
  val settings = JSONObject(file.readText())
  private val running = mutableListOf<Closeable>()

  init {
    settings.optJSONArray("modbus")?.let { list -> (0 until list.length()).forEach { running += ModbusDevice(list.getJSONObject(it)) } }
    settings.optJSONArray("fronius")?.let { list -> (0 until list.length()).forEach { running += http(list.getJSONObject(it), ::fronius) } }
    settings.optJSONArray("tasmota")?.let { list -> (0 until list.length()).forEach { running += http(list.getJSONObject(it), ::tasmota) } }
  }

  override fun close() = running.forEach { it.close() }

  private fun http(state: JSONObject, answer: (JSONObject, HttpExchange) -> Pair<Int, JSONObject>): Closeable {
    val server = HttpServer.create(InetSocketAddress(state.getString("host"), 80), 8)
    server.createContext("/") { exchange ->
      println("device ${state.getString("host")}:80 ${exchange.requestMethod} ${exchange.requestURI}")
      val (status, reply) = synchronized(state) { answer(state, exchange) }
      val body = reply.toString().toByteArray()
      exchange.responseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    return Closeable { server.stop(0) }
  }

  private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
  }

  /** Fronius Solar API v1: each reply's data comes from the inverter's state; its head echoes the request's arguments. */
  private fun fronius(state: JSONObject, exchange: HttpExchange): Pair<Int, JSONObject> {
    val path = exchange.requestURI.path
    val data = when {
      path.endsWith("/GetActiveDeviceInfo.cgi") -> state.getJSONObject("devices")
      path.endsWith("/GetPowerFlowRealtimeData.fcgi") -> state.getJSONObject("powerFlow")
      else -> return 404 to JSONObject()
    }
    // The head carries only RequestArguments and Status, while the real Fronius Solar API also
    // puts a Timestamp there.
    val head = JSONObject().put("RequestArguments", JSONObject(query(exchange))).put("Status", JSONObject().put("Code", 0).put("Reason", "").put("UserMessage", ""))
    return 200 to JSONObject().put("Head", head).put("Body", JSONObject().put("Data", data))
  }

  /** Tasmota's /cm command API with the logger's own credentials, status and IR replies. */
  private fun tasmota(state: JSONObject, exchange: HttpExchange): Pair<Int, JSONObject> {
    val query = query(exchange)
    if (state.has("password") && (query["user"] != state.optString("user") || query["password"] != state.getString("password"))) {
      return 401 to JSONObject().put("WARNING", "Need user=<username>&password=<password>")
    }
    val command = query["cmnd"].orEmpty()
    val argument = command.substringAfter(' ', "")
    // Status 5 gives only the hostname, address and MAC, while real Tasmota's StatusNET also lists
    // fields such as gateway and subnet mask.
    return 200 to when (command.substringBefore(' ').lowercase()) {
      "status" -> when (argument) {
        "5" -> JSONObject().put("StatusNET", JSONObject().put("Hostname", state.getString("hostname"))
          .put("IPAddress", exchange.localAddress.address.hostAddress).put("Mac", state.getString("mac")))
        "2" -> JSONObject().put("StatusFWR", state.getJSONObject("firmware"))
        "10" -> JSONObject().put("StatusSNS", state.getJSONObject("sensors"))
        else -> JSONObject().put("Command", "Unknown")
      }
      "irhvac" -> JSONObject(argument).let { sent -> state.put("hvac", sent); JSONObject().put("IRHVAC", sent) }
      "irsend" -> JSONObject().put("IRSend", "Done")
      else -> JSONObject().put("Command", "Unknown")
    }
  }
}

/**
 * A Modbus TCP device: function 3 and 4 reads of the registers its units hold, an exception reply
 * for registers it lacks, and function 16 writes that change its holding registers.
 */
class ModbusDevice(state: JSONObject) : Closeable {
  private val host = state.getString("host")
  private val port = state.optInt("port", 502)
  private val server = ServerSocket().apply { bind(InetSocketAddress(host, port)) }

  // unit id to function (3 holding, 4 input) to register to value
  private val units: Map<Int, Map<Int, MutableMap<Int, Int>>> = state.getJSONObject("units").let { units ->
    units.keys().asSequence().associate { unit ->
      val tables = units.getJSONObject(unit)
      unit.toInt() to mapOf(3 to registers(tables.optJSONObject("holding")), 4 to registers(tables.optJSONObject("input")))
    }
  }

  private fun registers(blocks: JSONObject?): MutableMap<Int, Int> {
    val values = mutableMapOf<Int, Int>()
    blocks?.keys()?.forEach { start ->
      val words = blocks.getJSONArray(start)
      (0 until words.length()).forEach { values[start.toInt() + it] = words.getInt(it) }
    }
    return values
  }

  init {
    thread(isDaemon = true) {
      while (!server.isClosed) {
        val socket = try { server.accept() } catch (_: Exception) { break }
        thread(isDaemon = true) { socket.use(::serve) }
      }
    }
  }

  private fun serve(socket: Socket) {
    val input = DataInputStream(socket.getInputStream())
    try {
      while (true) {
        val header = ByteArray(7).also(input::readFully)
        val length = (header[4].toInt() and 0xff) * 256 + (header[5].toInt() and 0xff)
        val pdu = ByteArray(length - 1).also(input::readFully)
        val reply = synchronized(units) { answer(header[6].toInt() and 0xff, pdu) }
        val frame = header.copyOf(4) + byteArrayOf(((reply.size + 1) shr 8).toByte(), (reply.size + 1).toByte(), header[6]) + reply
        socket.getOutputStream().write(frame)
      }
    } catch (_: Exception) {
    }
  }

  private fun answer(unit: Int, pdu: ByteArray): ByteArray {
    fun word(at: Int) = (pdu[at].toInt() and 0xff) * 256 + (pdu[at + 1].toInt() and 0xff)
    val function = pdu[0].toInt() and 0xff
    val start = word(1)
    val count = word(3)
    println("device $host:$port unit $unit function $function start $start count $count")
    val table = units[unit]?.get(if (function == 16) 3 else function)
    val range = start until start + count
    // Unsupported functions get exception code 2, the same code as missing registers, while a real
    // Modbus device answers code 1, illegal function; counts above 125 are also not refused with
    // code 3 as the protocol requires.
    if (table == null || function !in setOf(3, 4, 16) || range.any { it !in table }) return byteArrayOf((function or 0x80).toByte(), 2)
    if (function == 16) {
      // The byte-count field at pdu[5] is never checked against count times two, while a Modbus
      // device rejects a mismatch with exception code 3.
      range.forEach { table[it] = word(6 + (it - start) * 2) }
      return pdu.copyOf(5)
    }
    return byteArrayOf(function.toByte(), (count * 2).toByte()) + range.flatMap { listOf((table[it]!! shr 8).toByte(), table[it]!!.toByte()) }
  }

  override fun close() = server.close()
}
