// A replacement of the PC program the phone app pairs with, for runs and tests: it serves the phone's
// PC protocol over pinned HTTPS on a folder of this machine, with pairing approved at its console.
package calnevan.pc

import com.calnevan.shared.PairingInvite
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HttpError(val code: Int) : Exception("HTTP $code")

class Device(val name: String) {
    var guid: String? = null
    var credential: String? = null
}

/** One request: its exchange, the device its bearer token belongs to, and its JSON body read on first use. */
class Call(val ex: HttpExchange, val device: Device?, val token: String?) {
    val body: JSONObject by lazy { JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }) }
    fun header(name: String): String = ex.requestHeaders.getFirst(name) ?: throw HttpError(400)
    fun decoded(name: String) = String(Base64.getDecoder().decode(header(name)), Charsets.UTF_8)
}

fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

/** The PC program: HTTPS on [host]:[port], certificate and credentials in [data], shared folders in data/shared. */
class PcReplacement(val host: String, var port: Int, val data: File) {
    val root = File(data, "shared")
    private val scheme = PairingInvite("", 0, "", "", 0).encode().substringBefore("://")
    private val random = SecureRandom()
    private val output = mutableListOf<String>()
    /** Receives every console line as well (main prints them). */
    var echo: (String) -> Unit = {}
    lateinit var fingerprint: String
        private set
    val serverName get() = "PC (%03d)".format(fingerprint.take(6).toInt(16) % 1000)
    /** Sends JSON replies in chunks, with no Content-Length, as an HTTP stack that streams them does. */
    var chunked = false
    /** The invite text printed last. */
    var invite = ""
        private set
    private val invites = HashMap<String, Long>()
    private class Pairing(val poll: String, val name: String, val code: String) {
        var status = "pending"
        var session: String? = null
    }
    private val pairings = ArrayList<Pairing>()
    private val tokens = HashMap<String, Device>()
    val files = PcFiles(this)
    private val phone = PcPhone(this)
    private val routes: Map<String, (Call) -> JSONObject?> = mapOf(
        "/pair" to ::pair, "/poll" to ::poll, "/remember" to ::remember, "/forget" to ::forget, "/status" to ::status,
    ) + files.routes + phone.routes
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    @Volatile private var jmdns: JmDNS? = null
    @Volatile private var stopped = false

    fun start(): PcReplacement {
        root.mkdirs()
        val context = sslContext()
        loadCredentials()
        executor = Executors.newCachedThreadPool()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(host), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = this@PcReplacement.executor
            createContext("/") { handle(it) }
            start()
        }
        port = server!!.address.port
        out("$serverName on https://$host:$port, fingerprint $fingerprint, shared folder $root")
        newInvite()
        Thread(::announce, "pc-dns-sd").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        stopped = true
        jmdns?.close()
        server?.stop(0)
        executor?.shutdownNow()
        files.stop()
    }

    /** Runs one console command, as typed. Quoted words may hold spaces; "" is an empty word. */
    fun command(line: String) {
        val args = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groups[1]?.value ?: it.value }.toList()
        if (args.isEmpty()) return
        try {
            when (args[0]) {
                "invite" -> newInvite()
                "approve", "refuse" -> decidePairing(args.getOrNull(1), args[0] == "approve")
                "access" -> phone.access(args.getOrNull(1))
                "list" -> phone.list(args[1], args.getOrElse(2) { "" }, args.getOrNull(3)?.toInt() ?: 0, args.getOrNull(4) == "write")
                "pull" -> phone.pull(args[1], args[2], args.drop(3))
                "offer" -> phone.offer(args[1], args[2], args.drop(3))
                "remove" -> phone.remove(args[1])
                else -> throw IndexOutOfBoundsException()
            }
        } catch (e: IndexOutOfBoundsException) {
            out(
                "commands: invite | approve [code] | refuse [code] | access [root|Download] | " +
                    "list <folderId> [path] [offset] [write] | pull <folderId> <pcFolder> <phonePath>... | " +
                    "offer <folderId> <phoneFolder> <pcPath>... | remove <folderId>",
            )
        } catch (e: Exception) {
            out("error: ${e.message ?: e}")
        }
    }

    fun out(line: String) {
        synchronized(output) { output += line }
        echo(line)
    }

    /** Every console line so far. */
    fun lines(): List<String> = synchronized(output) { output.toList() }

    /** Waits for a console line, from line index [from] on, that contains a match of [pattern]. */
    fun await(pattern: Regex, from: Int = 0, timeoutMs: Long = 10_000): MatchResult {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            lines().drop(from).firstNotNullOfOrNull { pattern.find(it) }?.let { return it }
            check(System.currentTimeMillis() < end) { "No console line matches $pattern" }
            Thread.sleep(50)
        }
    }

    fun newToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun newInvite() {
        val token = newToken()
        val expires = System.currentTimeMillis() + 120_000
        synchronized(this) { invites[token] = expires }
        invite = PairingInvite(host, port, fingerprint, token, expires).encode()
        out(invite)
    }

    private fun sslContext(): SSLContext {
        val store = File(data, "pc.p12")
        val password = "pc-replacement".toCharArray()
        if (!store.exists()) {
            data.mkdirs()
            // The certificate names the fixed local name the phone also accepts, and the served address.
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path,
                "-storetype", "PKCS12", "-storepass", String(password), "-alias", "pc", "-keyalg", "EC",
                "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA", "-startdate", "-1d", "-validity", "7300",
                "-dname", "CN=$scheme.local", "-ext", "SAN=dns:$scheme.local,ip:$host",
            ).redirectErrorStream(true).start()
            val text = keytool.inputStream.readBytes().decodeToString()
            check(keytool.waitFor() == 0) { text }
        }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        fingerprint = MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("pc").encoded).hex()
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    private fun announce() {
        try {
            val dns = JmDNS.create(InetAddress.getByName(host), serverName.filter(Char::isLetterOrDigit))
            jmdns = dns
            if (stopped) return dns.close()
            dns.registerService(ServiceInfo.create("_$scheme._tcp.local.", serverName, port, 0, 0, mapOf("v" to "1", "fp" to fingerprint)))
            out("DNS-SD: _$scheme._tcp.local. \"$serverName\" port $port")
        } catch (e: Exception) {
            out("DNS-SD not available: $e")
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        try {
            val route = routes[path] ?: throw HttpError(404)
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val device = token?.let { synchronized(this) { tokens[it] } }
            if (device == null && path != "/pair" && path != "/poll") throw HttpError(401)
            route(Call(ex, device, token))?.let { send(ex, 200, it) }
        } catch (e: HttpError) {
            runCatching { send(ex, e.code, JSONObject()) }
        } catch (e: Exception) {
            val code = if (e is JSONException || e is IllegalArgumentException) 400 else 500
            if (code == 500) out("error on $path: $e")
            runCatching { send(ex, code, JSONObject()) }
        } finally {
            ex.close()
        }
    }

    fun send(ex: HttpExchange, code: Int, json: JSONObject) = sendBytes(ex, code, json.toString().toByteArray(), "application/json; charset=utf-8", chunked)

    fun sendBytes(ex: HttpExchange, code: Int, bytes: ByteArray, type: String, inChunks: Boolean = false) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else if (inChunks) 0 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    @Synchronized
    private fun pair(c: Call): JSONObject {
        val expires = invites.remove(c.body.getString("token")) ?: throw HttpError(403)
        if (expires < System.currentTimeMillis()) throw HttpError(403)
        val pairing = Pairing(newToken(), c.body.getString("name"), "%06d".format(random.nextInt(1_000_000)))
        pairings += pairing
        out("pairing request from ${pairing.name}: code ${pairing.code} (approve ${pairing.code} | refuse ${pairing.code})")
        return JSONObject().put("poll", pairing.poll).put("code", pairing.code)
    }

    @Synchronized
    private fun poll(c: Call): JSONObject {
        val pairing = pairings.find { it.poll == c.body.getString("poll") } ?: throw HttpError(404)
        return JSONObject().put("status", pairing.status).apply { pairing.session?.let { put("session", it) } }
    }

    @Synchronized
    private fun decidePairing(code: String?, approve: Boolean) {
        val pairing = pairings.find { it.status == "pending" && (code == null || it.code == code) }
            ?: return out("no pairing request is waiting")
        if (approve) {
            pairing.session = newToken().also { tokens[it] = Device(pairing.name) }
            pairing.status = "approved"
        } else {
            pairing.status = "denied"
        }
        out("pairing of ${pairing.name} ${pairing.status}")
    }

    @Synchronized
    private fun remember(c: Call): JSONObject {
        val device = c.device!!
        val guid = c.body.getString("guid")
        // The phone paired again: its older device record is revoked.
        tokens.values.filter { it.guid == guid && it !== device }.toSet().forEach { old -> tokens.values.removeIf { it === old } }
        device.guid = guid
        val credential = device.credential ?: newToken().also { device.credential = it; tokens[it] = device }
        saveCredentials()
        out("${device.name} remembered")
        return JSONObject().put("credential", credential)
    }

    @Synchronized
    private fun forget(c: Call): JSONObject {
        val device = c.device!!
        tokens.remove(c.token)
        device.credential?.let(tokens::remove)
        device.credential = null
        device.guid = null
        saveCredentials()
        out("${device.name} forgotten")
        return JSONObject()
    }

    private fun status(c: Call): JSONObject = JSONObject().put("status", "ok").put("serverName", serverName)
        .put("device", c.device!!.name).put("remembered", c.device.credential != null)

    /** Credentials outlive restarts (sessions don't). */
    private fun saveCredentials() {
        val list = tokens.values.toSet().filter { it.credential != null }
            .map { JSONObject().put("name", it.name).put("guid", it.guid).put("credential", it.credential) }
        File(data, "credentials.json").writeText(JSONArray(list).toString())
    }

    @Synchronized
    private fun loadCredentials() {
        val file = File(data, "credentials.json")
        if (!file.exists()) return
        val list = JSONArray(file.readText())
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            val device = Device(item.getString("name"))
            device.guid = item.optString("guid").ifEmpty { null }
            device.credential = item.getString("credential").also { tokens[it] = device }
        }
    }
}

/** Arguments: bind address, port, data folder. Console commands come from stdin; "quit" stops. */
fun main(args: Array<String>) {
    val pc = PcReplacement(args[0], args[1].toInt(), File(args[2]))
    pc.echo = ::println
    pc.start()
    while (true) {
        val line = readLine() ?: return
        if (line.trim() == "quit") return pc.stop()
        pc.command(line)
    }
}
