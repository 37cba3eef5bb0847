package com.example.calnevan

import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock
import com.calnevan.shared.PairingInvite
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener

/** The DNS-SD type the PC announces, named after the invite's URI scheme, with TXT fp=<fingerprint>. */
private val PC_SERVICE_TYPE = "_${PairingInvite("", 0, "", "", 0L).encode().substringBefore("://")}._tcp.local."

private var lastDiscovery: Triple<String, Pair<String, Int>?, Long>? = null

/**
 * Looks on the local network for the PC with this certificate fingerprint and returns its private
 * IPv4 address and HTTPS port, or null when it does not answer within 2.5 s. Blocking; concurrent
 * callers wait for one search, and a result is reused for 5 s. The TLS pin still checks the answer.
 */
@Synchronized
fun discoverRememberedPc(fingerprint: String): Pair<String, Int>? {
    val wanted = fingerprint.replace(":", "").lowercase()
    lastDiscovery?.takeIf { it.first == wanted && SystemClock.elapsedRealtime() - it.third < 5_000L }?.let { return it.second }
    // Searching needs a multicast-capable interface with a private IPv4 address; without one, or if
    // the search cannot start, nothing is found.
    val local = runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && it.supportsMulticast() }
            .flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it is Inet4Address && PairingInvite.isPrivateIpv4(it.hostAddress.orEmpty()) }
    }.getOrNull() ?: return null
    // The function has no Context parameter; the multicast lock comes from the running application.
    val application = runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }.getOrNull()
    val lock = application?.getSystemService(WifiManager::class.java)?.createMulticastLock("pc-discovery")
        ?.apply { setReferenceCounted(false); acquire() }
    val found = CompletableFuture<Pair<String, Int>>()
    val mdns = runCatching { JmDNS.create(local) }.getOrElse { lock?.release(); return null }
    try {
        mdns.addServiceListener(PC_SERVICE_TYPE, object : ServiceListener {
            override fun serviceAdded(event: ServiceEvent) {}
            override fun serviceRemoved(event: ServiceEvent) {}
            override fun serviceResolved(event: ServiceEvent) {
                val info = event.info
                if (info.getPropertyString("fp")?.replace(":", "")?.lowercase() != wanted) return
                info.inet4Addresses.map { it.hostAddress.orEmpty() }.firstOrNull(PairingInvite::isPrivateIpv4)
                    ?.let { found.complete(it to info.port) }
            }
        })
        val result = runCatching { found.get(2_500L, TimeUnit.MILLISECONDS) }.getOrNull()
        lastDiscovery = Triple(wanted, result, SystemClock.elapsedRealtime())
        return result
    } finally {
        // Closing sends goodbyes and can take seconds, so it runs apart from the caller.
        Thread({ runCatching { mdns.close() }; lock?.release() }, "pc-discovery-close").apply { isDaemon = true }.start()
    }
}
