/*
 * Decides whether an IOException may be retried. TLS and certificate failures never are, and a
 * ServerResponseException only is for 408, 429, 500 or 502–504.
 */
package com.example.calnevan

import java.io.IOException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

fun recoverableConnectionFailure(error: Throwable): Boolean {
    if (error !is IOException) return false
    if (error is SSLHandshakeException || error is SSLPeerUnverifiedException) return false
    // Up to 16 causes are checked, so a wrapped certificate error also blocks retries.
    if (generateSequence<Throwable>(error) { it.cause }.take(16).any { it is CertificateException }) return false
    return error !is ServerResponseException || error.code.let {
        it == 408 || it == 429 || it == 500 || it in 502..504
    }
}
