/*
 * Reads one HTTP/1.x response from a stream and returns its body only for status 200. Headers are
 * parsed strictly, and the body is taken as chunks, by Content-Length, or up to end of stream,
 * never more than 32768 bytes. alive runs before every byte read, so the caller can abort a slow
 * peer by throwing from it. Any protocol violation throws IllegalArgumentException.
 */
package com.lanlerix.local

import java.io.ByteArrayOutputStream
import java.io.InputStream

object IrHttpResponse {
    fun read(input: InputStream, alive: () -> Unit): ByteArray {
        var read = 0
        // Reads one CRLF-terminated line; the whole header section is capped at 8192 bytes.
        fun readLine(): String {
            val line = ByteArrayOutputStream()
            while (true) {
                alive()
                val b = input.read()
                // read is shared by every readLine call, so the 8192 cap also counts chunk-size
                // lines and chunk terminators.
                require(b >= 0 && ++read <= 8192)
                if (b == 10) break
                line.write(b)
            }
            val bytes = line.toByteArray()
            // Lines ending in a bare LF are rejected, and the CR is dropped.
            require(bytes.isNotEmpty() && bytes.last() == '\r'.code.toByte())
            return String(bytes, 0, bytes.size - 1, Charsets.US_ASCII)
        }
        fun take(out: ByteArrayOutputStream, n: Int) {
            // The cap is on the whole body, so all chunks together stay within 32768 bytes.
            require(n >= 0 && out.size() + n <= 32768)
            repeat(n) {
                alive()
                val b = input.read()
                require(b >= 0)
                out.write(b)
            }
        }
        val status = readLine()
        require(status.matches(Regex("HTTP/1\\.[01] 200(?: .*)?")))
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine()
            if (line.isEmpty()) break
            require(':' in line && !line.startsWith(' ') && !line.startsWith('\t'))
            val name = line.substringBefore(':').lowercase()
            // Names are lowercased first, so repeats differing only in case are rejected.
            require(name !in headers)
            headers[name] = line.substringAfter(':').trim()
        }
        require(headers["content-encoding"] in setOf(null, "identity"))
        val body = ByteArrayOutputStream()
        if (headers["transfer-encoding"] == "chunked") {
            require("content-length" !in headers)
            while (true) {
                // Chunk extensions after ';' are ignored, and a non-hex size throws.
                val size = readLine().substringBefore(';').toIntOrNull(16) ?: throw IllegalArgumentException()
                require(size in 0..32768)
                if (size == 0) break
                take(body, size)
                // Each chunk's data must end with an empty CRLF line.
                require(readLine().isEmpty())
            }
            // Trailer headers are not accepted after the zero-size chunk.
            require(readLine().isEmpty())
        } else {
            require("transfer-encoding" !in headers)
            val length = headers["content-length"]
            // A negative length passes toIntOrNull but is rejected in take.
            if (length != null) take(body, length.toIntOrNull() ?: throw IllegalArgumentException())
            else while (true) {
                alive(); val b = input.read(); if (b < 0) break
                require(body.size() < 32768); body.write(b)
            }
        }
        return body.toByteArray()
    }
}
