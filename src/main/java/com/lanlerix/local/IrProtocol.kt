package com.lanlerix.local

import java.net.URLEncoder

/**
 * Tasmota IR logger command API over HTTP (`GET /cm?user=…&password=…&cmnd=…`). Every check throws
 * IllegalArgumentException through require, so malformed input rejects the whole operation.
 */
object IrProtocol {
    data class Permit(
        val id: String,
        val host: String,
        val mac: String,
        val expiresAt: Double,
        val command: String,
        val payload: Map<String, Any?>,
    )

    private fun text(value: Any?, length: IntRange): String {
        require(value is String && value.length in length && value.all { it in ' '..'~' })
        return value
    }

    /** No credentials, or exactly a user and a password; returns them as a pair, or null for none. */
    fun credentials(values: Map<String, String>): Pair<String, String>? {
        if (values.isEmpty()) return null
        require(values.keys == setOf("user", "password"))
        return text(values["user"], 1..32) to text(values["password"], 1..64)
    }

    fun request(host: String, command: String, credentials: Map<String, String>): ByteArray {
        require(ReadProtocol.privateHost(host))
        fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        val login = credentials(credentials)?.let { (user, password) -> "user=${encode(user)}&password=${encode(password)}&" }.orEmpty()
        return ("GET /cm?${login}cmnd=${encode(command)} HTTP/1.0\r\nHost: $host\r\n" +
            "Accept: application/json\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII)
    }

    /** Six hex pairs joined by colons, in upper case as Tasmota reports them. */
    fun mac(value: Any?): String {
        require(value is String && value.matches(Regex("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}")))
        return value.uppercase()
    }

    fun observation(
        host: String,
        net: Map<String, Any?>,
        fwr: Map<String, Any?>,
        sns: Map<String, Any?>?,
        now: Double,
    ): Map<String, Any?> = mutableMapOf<String, Any?>(
        "vendor" to "Tasmota",
        "host" to host,
        "mac" to mac(net["Mac"]),
        "hostname" to text(net["Hostname"], 1..64),
        "firmware" to text(fwr["Version"], 1..64),
        "observedAt" to now,
    ).apply { sns?.let { put("sensors", it) } }

    fun permit(input: Map<String, Any?>, now: Double): Permit {
        val id = input["id"]
        require(id is String && id.matches(Regex("[A-Za-z0-9:_-]{1,128}")))
        val host = input["host"]
        require(host is String && ReadProtocol.privateHost(host))
        val command = input["command"]
        require(command == "IRhvac" || command == "IRsend")
        val payload = input["payload"]
        require(payload is Map<*, *> && payload.keys.all { it is String })
        @Suppress("UNCHECKED_CAST")
        return Permit(id, host, mac(input["mac"]), InverterControlProtocol.expiry(input["expiresAt"], now, 30.0), command as String, payload as Map<String, Any?>)
    }

    /**
     * Tasmota answers a command under the command's name: `{"IRSend":"Done"}`, or IRhvac's state
     * `{"IRHVAC":{"Vendor":…}}` for the vendor that was sent. Anything else may or may not have
     * reached the appliance.
     */
    fun outcome(response: Map<String, Any?>, payload: Map<String, Any?>, command: String): String {
        val reply = response.entries.singleOrNull { it.key.equals(command, ignoreCase = true) }?.value
        val acknowledged = reply == "Done" ||
            reply is Map<*, *> && reply["Vendor"]?.toString().equals(payload["Vendor"]?.toString(), ignoreCase = true)
        return if (acknowledged) "sent" else "unknown"
    }
}
