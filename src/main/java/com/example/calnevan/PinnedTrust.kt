package com.example.calnevan

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Trusts only the PC whose leaf certificate has the paired fingerprint: the SHA-256 of its DER
 * encoding as lowercase hex. Colons in the stored fingerprint are ignored. No CA is consulted.
 */
class PinnedTrust(fingerprint: String) : X509TrustManager {
    private val pin = fingerprint.replace(":", "").lowercase().toByteArray()

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
        throw CertificateException("Certificati client non accettati")

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val leaf = chain?.firstOrNull() ?: throw CertificateException("Certificato del PC mancante")
        val digest = MessageDigest.getInstance("SHA-256").digest(leaf.encoded).joinToString("") { "%02x".format(it) }
        // Compared in constant time.
        if (!MessageDigest.isEqual(digest.toByteArray(), pin)) throw CertificateException("Identità del PC non valida")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
