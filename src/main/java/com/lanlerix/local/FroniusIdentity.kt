/*
 * Builds HTTP/1.0 GET requests for a Fronius inverter on a private host, checks and decodes the
 * raw response bytes step by step, and turns an already-parsed GetActiveDeviceInfo map into one
 * observation per valid device. The caller appends received bytes and calls body again until it
 * returns a payload; null means more bytes are needed. Malformed or oversized input throws
 * IllegalArgumentException through require.
 */
package com.lanlerix.local

import java.io.ByteArrayOutputStream
import kotlin.math.floor

/** Fronius local Solar API v1 request builder and inverter identity classifier. */
object FroniusIdentity {
    const val path = "/solar_api/v1/GetActiveDeviceInfo.cgi?DeviceClass=Inverter"
    /**
     * Caps the whole buffered response (73728 bytes) with headers included; the decoded body has
     * its own separate 65536 limit.
     */
    const val maximumBytes = 72 * 1024

    /**
     * Any kind other than the two listed fails require, as does a host that
     * ReadProtocol.privateHost rejects; Connection: close lets body treat end of stream as the end
     * of an unframed reply.
     */
    fun request(host: String, kind: String = "identity"): ByteArray {
        require(kind in listOf("identity", "powerFlow"))
        val acquisitionPath = if (kind == "identity") path else "/solar_api/v1/GetPowerFlowRealtimeData.fcgi"
        require(ReadProtocol.privateHost(host))
        return ("GET $acquisitionPath HTTP/1.0\r\nHost: $host\r\n" +
            "Accept: application/json\r\nAccept-Encoding: identity\r\n" +
            "Connection: close\r\n\r\n").toByteArray(Charsets.US_ASCII)
    }

    /**
     * ended tells whether the peer has closed; at that point incomplete data throws instead of
     * returning null.
     */
    fun body(bytes: ByteArray, ended: Boolean): ByteArray? {
        require(bytes.size <= maximumBytes)
        // ISO_8859_1 maps each byte to one char, so string indices equal byte offsets and marker +
        // 4 can index the byte array.
        val raw = bytes.toString(Charsets.ISO_8859_1)
        val marker = raw.indexOf("\r\n\r\n")
        if (marker < 0) {
            // With no blank line yet, the response fails if the stream has closed or more than
            // 8192 bytes have arrived.
            require(!ended && bytes.size <= 8192)
            return null
        }
        require(marker <= 8192 && raw.take(marker).all { it.code < 128 })
        val lines = raw.take(marker).split("\r\n")
        val status = lines[0].split(' ').filter { it.isNotEmpty() }
        require(status.size >= 2 && status[0] in listOf("HTTP/1.0", "HTTP/1.1") &&
            status[1] == "200")
        val headers = linkedMapOf<String, String>()
        for (line in lines.drop(1)) {
            val colon = line.indexOf(':')
            // Rejects empty names and folded continuation lines; since names are lowercased,
            // duplicates differing only in case fail too.
            require(colon > 0 && !line.startsWith(' ') && !line.startsWith('\t'))
            val name = line.take(colon).lowercase()
            require(name !in headers)
            headers[name] = line.drop(colon + 1).trim()
        }
        require(headers["content-type"]?.substringBefore(';')?.trim()
            ?.lowercase() == "application/json")
        if (headers["content-encoding"] != null)
            require(headers["content-encoding"]!!.lowercase() == "identity")
        val body = bytes.copyOfRange(marker + 4, bytes.size)
        if (headers["transfer-encoding"] != null) {
            require(headers["transfer-encoding"]!!.lowercase() == "chunked" &&
                headers["content-length"] == null)
            // Decode chunks until the terminating zero-length chunk; incomplete input yields null.
            val encoded = body.toString(Charsets.ISO_8859_1)
            val output = ByteArrayOutputStream()
            var position = 0
            while (true) {
                val lineEnd = encoded.indexOf("\r\n", position)
                if (lineEnd < 0) {
                    require(!ended)
                    return null
                }
                val sizeText = encoded.substring(position, lineEnd)
                require(Regex("[0-9a-fA-F]{1,8}").matches(sizeText))
                val size = sizeText.toLong(16)
                // Limits the total decoded size: after 65000 bytes, a 537-byte chunk fails and a
                // 536-byte chunk passes.
                require(size <= 65536 - output.size())
                position = lineEnd + 2
                if (body.size < position + size + 2) {
                    require(!ended)
                    return null
                }
                val length = size.toInt()
                require(body[position + length] == '\r'.code.toByte() &&
                    body[position + length + 1] == '\n'.code.toByte())
                if (length == 0) {
                    // The zero chunk must be followed only by its CRLF, so trailers or extra bytes
                    // fail.
                    require(body.size == position + 2)
                    return output.toByteArray()
                }
                output.write(body, position, length)
                position += length + 2
            }
        }
        val contentLength = headers["content-length"]
        if (contentLength != null) {
            require(Regex("[0-9]+").matches(contentLength))
            val declared = contentLength.toLongOrNull() ?: throw IllegalArgumentException()
            // With Content-Length 10 and 6 bytes received, body returns null while open and throws
            // once ended.
            require(declared in 1..65536 && body.size <= declared)
            if (body.size.toLong() != declared) {
                require(!ended)
                return null
            }
        } else {
            // With no length header, the body runs until close.
            require(body.size <= 65536)
            if (!ended) return null
        }
        return body
    }

    fun observations(root: Map<*, *>): List<Map<String, Any>> {
        val head = root["Head"] as? Map<*, *> ?: throw IllegalArgumentException()
        val status = head["Status"] as? Map<*, *> ?: throw IllegalArgumentException()
        require((status["Code"] as? Number)?.toDouble() == 0.0)
        val arguments = head["RequestArguments"]; require(arguments is Map<*, *>)
        require(arguments["DeviceClass"] == "Inverter")
        val data = (root["Body"] as? Map<*, *>)?.get("Data") as? Map<*, *> ?: throw IllegalArgumentException()
        require(data.size <= 200)
        val result = mutableListOf<Map<String, Any>>()
        // Sorting by key string gives a stable order, though a lexical one where "10" precedes
        // "2".
        for ((key, value) in data.entries.sortedBy { it.key.toString() }) {
            val id = key as? String; val deviceId = id?.toIntOrNull()
            val deviceRecord = value as? Map<*, *>
            val serial = deviceRecord?.get("Serial") as? String
            // Bad entries are skipped, not fatal; "01" fails because 1.toString() differs, and
            // serials need 1 to 32 printable non-space ASCII chars.
            if (id == null || deviceId == null || deviceId !in 0..65535 || deviceId.toString() != id ||
                deviceRecord == null || serial == null || serial.length !in 1..32 ||
                serial.any { it !in '!'..'~' }) continue
            // DT 232.0 becomes 232; 232.5 or a non-number skips the device.
            val deviceType = (deviceRecord["DT"] as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it == floor(it) && it in 0.0..65535.0 }?.toInt()
                ?: continue
            // Each entry records only that the identity was seen; the telemetry and setup flags
            // are always false here.
            result.add(mapOf("vendor" to "Fronius", "serial" to serial,
                "model" to "Fronius (Solar API)", "driver" to "fronius-api", "port" to 80,
                "deviceId" to id, "deviceType" to deviceType, "identityObserved" to true,
                "telemetryQualified" to false, "automaticSetupQualified" to false))
        }
        return result
    }
}
