/*
 * Builds and checks the pairing link shown in a QR code: encode writes six query fields, and parse
 * accepts only exactly those six keys with v=1, a private IPv4 host, port 1024–65535, a 64-hex
 * fingerprint, a 16–128 character token and an expiry within three minutes after the caller's now.
 * Each failed check throws IllegalArgumentException.
 */
package com.calnevan.shared

data class PairingInvite(
    val host: String,
    val port: Int,
    val fingerprint: String,
    val token: String,
    val expires: Long
) {
    fun encode(): String =
        "synchmyfiles://pair?v=1&host=$host&port=$port&fp=$fingerprint&token=$token&expires=$expires"

    companion object {
        fun parse(raw: String, now: Long): PairingInvite {
            require(raw.length <= 1024 && raw.startsWith("synchmyfiles://pair?")) { "QR non valido per SynchMyFiles" }
            // Splitting at the first '=' keeps any later '=' inside the value, and a field with no
            // '=' fails the require.
            val fields = raw.substringAfter('?').split('&').map { it.split('=', limit = 2).also { p -> require(p.size == 2) } }
            // Six fields with six distinct names rejects duplicates such as host given twice,
            // which associate would otherwise settle by keeping the last one.
            require(fields.size == 6 && fields.map { it[0] }.toSet().size == 6)
            val values = fields.associate { it[0] to it[1] }
            require(values.keys == setOf("v", "host", "port", "fp", "token", "expires") && values["v"] == "1")
            val host = values.getValue("host")
            require(isPrivateIpv4(host)) { "Il QR deve indicare un PC sulla rete locale" }
            val port = values.getValue("port").toInt()
            require(port in 1024..65535)
            val fingerprint = values.getValue("fp")
            require(Regex("[0-9a-f]{64}").matches(fingerprint))
            val token = values.getValue("token")
            require(Regex("[A-Za-z0-9_-]{16,128}").matches(token))
            val expires = values.getValue("expires").toLong()
            // The invite must expire in the future, at most three minutes from now.
            require(expires > now && expires - now <= 180_000) { "" }
            return PairingInvite(host, port, fingerprint, token, expires)
        }

        fun isPrivateIpv4(host: String): Boolean {
            val parts = host.split('.')
            // Only canonical dotted-decimal octets (ASCII digits, no leading zeros) are accepted.
            if (parts.size != 4 || parts.any { it.isEmpty() || it.length > 3 || !it.all { c -> c in '0'..'9' } || (it.length > 1 && it.startsWith('0')) }) return false
            val octets = parts.map(String::toInt)
            if (octets.any { it !in 0..255 }) return false
            return octets[0] == 10 || (octets[0] == 172 && octets[1] in 16..31) || (octets[0] == 192 && octets[1] == 168)
        }
    }
}
