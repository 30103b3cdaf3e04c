/*
 * Runs one inverter command at a time from the phone over the current site Wi-Fi. inspect reads
 * the identity, settings and current amps; send checks a permit, records it as consumed, writes
 * the target amps only if needed, then reads everything back to verify. Both go through execute,
 * which admits a call only while the app is in the foreground, Wi-Fi is present and no other
 * operation holds busy; it arms a 12-second watchdog and runs the body on one worker thread.
 * finish is the single completion point: the first caller wins, closes the socket, releases busy
 * and settles the promise. Link talks to port 502 through a socket bound to the Wi-Fi network, and
 * alive is rechecked around each step, so stop, backgrounding, a network change or the deadline
 * aborts the work.
 */
package com.lanlerix.local

import android.content.Context
import android.net.Network
import expo.modules.kotlin.Promise
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

internal class InverterControl(
    private val context: () -> Context?,
    private val foreground: () -> Boolean,
    private val wifi: () -> Wifi?,
) {

    /**
     * done flips exactly once, in finish. attempted turns a failed send into "unknown" rather than
     * "not_sent". socket is volatile so finish, running on the timer or caller thread, can close
     * it and unblock the worker.
     */
    private class Operation(val promise: Promise, val sending: Boolean) {
        val done = AtomicBoolean(false)
        val attempted = AtomicBoolean(false)
        @Volatile var socket: Socket? = null
    }

    data class Wifi(val network: Network, val ip: String, val prefix: Int)

    private val worker = Executors.newSingleThreadExecutor()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    /**
     * Taken by compareAndSet in execute and released only in finish, so a second command is
     * refused until the first settles.
     */
    private val busy = AtomicBoolean(false)
    @Volatile private var active: Operation? = null

    /**
     * For a send, finish reports "unknown" or "not_sent" depending on whether write had begun.
     */
    fun stop() {
        active?.let { finish(it, reason = "Phone control stopped. Reconcile the server command; never resend it.") }
    }

    fun destroy() {
        stop()
        worker.shutdownNow()
        timer.shutdownNow()
    }

    fun inspect(raw: String, promise: Promise) {
        execute(promise, sending = false) { op ->
            val command = parse(raw)
            val target = InverterControlProtocol.target(command)
            val expiry = InverterControlProtocol.expiry(command["expiresAt"], now(), 35.5)
            val net = network(target)
            // The deadline is the smaller of 10 s and the time left before expiry. With expiry 4.2
            // s away it is 4.2e9 ns; if expiry has passed it is already behind, and the first
            // alive check fails.
            val deadlineNs = System.nanoTime() + (min(10.0, expiry - now()) * 1_000_000_000).toLong()
            val link = Link(op, net, target.host, deadlineNs)
            val identity = link.read(0, 25)
            InverterControlProtocol.identity(identity, target.serial)
            val settings = link.settings()
            val amps = link.read(108, 1).single()
            // Settings start at register 98, so index 10 is register 108; the separate read must
            // agree with the block read.
            require(settings[10] == amps)
            alive(op, net, deadlineNs)
            mapOf("identityWords" to identity, "settingsWords" to settings, "currentAmps" to amps)
        }
    }

    fun send(raw: String, promise: Promise) {
        execute(promise, sending = true) { op ->
            val permit = InverterControlProtocol.permit(parse(raw), now())
            val target = permit.target
            val net = network(target)
            val deadlineNs = System.nanoTime() + (min(10.0, permit.expires - now()) * 1_000_000_000).toLong()
            require(deadlineNs > System.nanoTime())
            val storage = checkNotNull(context()) { "Private command storage unavailable" }.getSharedPreferences("dos-inverter-command-consumed", Context.MODE_PRIVATE)
            // A permit id is recorded as consumed before any contact with the inverter, so it can never be replayed.
            val key = MessageDigest.getInstance("SHA-256").digest(permit.id.toByteArray()).joinToString("") { "%02x".format(it) }
            require(!storage.contains(key))
            // commit writes synchronously and returns false on failure, so an unrecorded permit
            // aborts before any socket is opened.
            require(storage.edit().putBoolean(key, true).commit())
            alive(op, net, deadlineNs)
            val link = Link(op, net, target.host, deadlineNs)
            val first = link.read(0, 25)
            InverterControlProtocol.identity(first, target.serial)
            require(first == permit.identity)
            val settings = link.settings()
            val current = link.read(108, 1).single()
            val needed = InverterControlProtocol.prepare(permit.before, settings, current, target.targetAmps)
            alive(op, net, deadlineNs)
            // Wall-clock expiry is checked again right before the only write.
            require(now() < permit.expires)
            if (needed) link.write(target.targetAmps, current)
            val verifiedIdentity = link.read(0, 25)
            val verifiedSettings = link.settings()
            // Success requires the readback to equal the permit's before-settings with the target
            // amps applied.
            require(verifiedIdentity == permit.identity && verifiedSettings == InverterControlProtocol.after(permit.before, target.targetAmps))
            alive(op, net, deadlineNs)
            mapOf(
                "status" to "verified",
                "identityWords" to verifiedIdentity,
                "settingsWords" to verifiedSettings,
                "message" to if (needed) "Full inverter readback verified." else "Inverter already matched; no write sent.",
            )
        }
    }

    private fun execute(promise: Promise, sending: Boolean, body: (Operation) -> Any?) {
        // A refused send resolves with "not_sent" instead of rejecting, so the caller always gets
        // a status.
        if (!foreground() || wifi() == null || !busy.compareAndSet(false, true)) {
            val message = "Keep the app open on site Wi-Fi and finish the current command."
            if (sending) promise.resolve(mapOf("status" to "not_sent", "identityWords" to null, "settingsWords" to null, "message" to message))
            else promise.reject("INVERTER_CONTROL", message, null)
            return
        }
        val op = Operation(promise, sending)
        active = op
        // Rechecked after active is set, because a stop arriving before that point would have
        // found no active operation.
        if (!foreground()) {
            finish(op, reason = "Phone control stopped.")
            return
        }
        // Fires after 12 s, beyond the 10-second cap on the body's own deadline.
        val watchdog = timer.schedule({
            finish(op, reason = "Phone command timed out. Reconcile before any further write.")
        }, 12, TimeUnit.SECONDS)
        worker.submit {
            try {
                val value = body(op)
                finish(op, value = value)
            } catch (_: Exception) {
                finish(op, reason = "The phone could not verify the inverter command. Reconcile its outcome; no automatic resend.")
            } finally {
                // Closing here covers the success path too, since finish only closes the socket
                // when it wins.
                watchdog.cancel(false)
                runCatching { op.socket?.close() }
            }
        }
    }

    private fun finish(op: Operation, value: Any? = null, reason: String? = null) {
        // Later calls, such as a watchdog firing after success, are no-ops.
        if (!op.done.compareAndSet(false, true)) return
        runCatching { op.socket?.close() }
        // Clears active only if no newer operation has replaced it.
        if (active === op) active = null
        busy.set(false)
        if (reason == null) op.promise.resolve(value)
        else if (op.sending) op.promise.resolve(mapOf("status" to if (op.attempted.get()) "unknown" else "not_sent", "identityWords" to null, "settingsWords" to null, "message" to reason))
        else op.promise.reject("INVERTER_CONTROL", reason, null)
    }

    private fun network(target: InverterControlProtocol.Target): Wifi {
        val current = checkNotNull(wifi()) { "Site Wi-Fi is unavailable" }
        // The phone's IP and mask must match the target, and the inverter host must be on that
        // subnet.
        require(current.ip == target.ip && ReadProtocol.address(ReadProtocol.mask(current.prefix)) == target.mask && ReadProtocol.onSubnet(target.host, current.ip, current.prefix))
        return current
    }

    private fun alive(op: Operation, network: Wifi, deadlineNs: Long) {
        // Comparing with wifi() uses data-class equality, so a change of network, IP or prefix
        // fails the check.
        check(!op.done.get() && foreground() && wifi() == network && System.nanoTime() < deadlineNs)
    }

    private fun parse(raw: String): Map<String, Any?> {
        require(raw.length <= 32_768)
        @Suppress("UNCHECKED_CAST")
        return convert(JSONObject(raw)) as Map<String, Any?>
    }

    private fun convert(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
        is String, is Number, is Boolean -> value
        else -> error("Invalid command field")
    }

    private fun now(): Double = System.currentTimeMillis() / 1000.0

    private inner class Link(private val op: Operation, private val net: Wifi, private val host: String, private val deadlineNs: Long) {
        /**
         * The socket is registered on the operation before connecting, so finish can close it
         * during a connect that has a 1-second timeout.
         */
        private val socket = Socket()
        private var sequence = 0

        init {
            op.socket = socket
            alive(op, net, deadlineNs)
            net.network.bindSocket(socket)
            socket.connect(InetSocketAddress(host, 502), 1_000)
            alive(op, net, deadlineNs)
        }

        private fun next(): Int {
            // Wraps at 16 bits: after 65535 comes 0, and the first call returns 1.
            sequence = (sequence + 1) and 0xffff
            return sequence
        }

        private fun receive(length: Int): ByteArray {
            val out = ByteArray(length)
            var done = 0
            while (done < length) {
                alive(op, net, deadlineNs)
                val remaining = TimeUnit.NANOSECONDS.toMillis(deadlineNs - System.nanoTime()).toInt()
                check(remaining > 0)
                // Each read waits at most 2 s, or less when the deadline is nearer; 700 ms left
                // gives a 700 ms timeout. A return of -1 at end of stream fails the check below.
                socket.soTimeout = min(2_000, remaining.coerceAtLeast(1))
                val read = socket.getInputStream().read(out, done, length - done)
                check(read > 0)
                done += read
            }
            return out
        }

        private fun response(expectedLength: Int): ByteArray {
            val head = receive(7)
            // Bytes 4 and 5 carry a big-endian length that includes header byte 6, hence length -
            // 1 more bytes. For 80 registers, 163 is expected and 169 bytes are read in total.
            require((head[4].toInt() and 0xff) * 256 + (head[5].toInt() and 0xff) == expectedLength)
            return head + receive(expectedLength - 1)
        }

        fun read(start: Int, count: Int): List<Int> {
            alive(op, net, deadlineNs)
            val transaction = next()
            socket.getOutputStream().write(InverterControlProtocol.readRequest(transaction, start, count))
            // The expected length is 3 plus two bytes per register; 25 registers give 53.
            return ReadProtocol.parse(response(count * 2 + 3), transaction, 1, count).also { alive(op, net, deadlineNs) }
        }

        /**
         * Registers 98 to 177, then 178 to 191: 94 words.
         */
        fun settings(): List<Int> = read(98, 80) + read(178, 14)

        fun write(target: Int, expectedCurrent: Int) {
            // The current amps are read again just before writing, so a change since prepare
            // aborts the write.
            require(read(108, 1).single() == expectedCurrent)
            alive(op, net, deadlineNs)
            val transaction = next()
            // Set before any write bytes leave, so any later failure is reported as "unknown".
            op.attempted.set(true)
            alive(op, net, deadlineNs)
            socket.getOutputStream().write(InverterControlProtocol.writeRequest(transaction, target))
            InverterControlProtocol.verifyAck(response(6), transaction)
        }
    }
}
