/*
 * Talks to a paired PC over HTTPS with a JSON protocol, and session calls carry a Bearer token.
 * Short control calls go through request, which retries only three read-only paths after
 * connection failures and re-resolves the PC address between attempts. Bulk calls (fingerprints,
 * manifest, upload, download) use a second client without an overall call limit and publish their
 * running Call in transfer, so cancelTransfer can abort it. Downloads remember a generation number
 * and check it at every step, so cancelTransfer or close makes an in-flight resume loop throw
 * CancellationException.
 */
package com.example.calnevan

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.calnevan.shared.PairingInvite
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

class PairingClient(
    val invite: PairingInvite,
) : AutoCloseable {
    /**
     * The trust manager built from the invite fingerprint both initialises the SSL context and is
     * handed to OkHttp as the X509 manager, so handshakes and OkHttp's chain checks use the same
     * rule.
     */
    private val trust = PinnedTrust(invite.fingerprint)
    private val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), SecureRandom()) }
    /**
     * Control client: no redirects and no automatic retry, so a request reaches only the pinned
     * host and is sent once per attempt in request; each call is capped at 8 seconds.
     */
    private val client = OkHttpClient.Builder()
        .sslSocketFactory(ssl.socketFactory, trust)
        .hostnameVerifier { hostname, session ->
            val strict = OkHttpClient().hostnameVerifier
            // Accepts a certificate valid for the host actually dialled or for the fixed local
            // name, so the PC is still accepted when reached by an address its certificate does
            // not list.
            strict.verify(hostname, session) || strict.verify("synchmyfiles.local", session)
        }
        .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()
    /**
     * Volatile because rediscover may replace it on another thread; each request builds its URL
     * from the value current at that moment.
     */
    @Volatile
    private var base = "https://${invite.host}:${invite.port}"
    /**
     * Incremented by cancelTransfer; download captures it at start and checkActive compares it, so
     * one increment invalidates every download begun earlier.
     */
    private val transferGeneration = AtomicLong()
    /**
     * Built from client, so it keeps the pinning, connection pool and dispatcher, but drops the
     * overall call limit and allows two minutes of read or write silence for large bodies.
     */
    private val transferClient = client.newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS).readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var closed = false

    /**
     * The one bulk call that cancelTransfer can abort; writers clear it only while it still holds
     * their own call, so a newer transfer is not lost.
     */
    @Volatile
    private var transfer: Call? = null

    /**
     * maxBytes caps the reply body size; a larger reply fails the check in requestOnce.
     */
    private fun request(path: String, json: JSONObject? = null, session: String? = null, maxBytes: Int = 4096): JSONObject {
        // Only these read-only queries are retried, so a repeated POST can never apply a change
        // twice.
        val safeRead = path in setOf("/files/list", "/files/backup/current", "/files/backup/status")
        fun once() = requestOnce(path, json, session, maxBytes)
        repeat(3) { attempt ->
            try {
                return once()
            } catch (e: IOException) {
                // Example: a connection failure on attempt 0 sleeps 1 s, on attempt 1 sleeps 2 s,
                // and on attempt 2 is rethrown; exceptions that are not IOException pass straight
                // through.
                if (!safeRead || !recoverableConnectionFailure(e) || attempt == 2 || closed) throw e
                Thread.sleep(1_000L * (attempt + 1))
                // Re-resolves the PC address before the next attempt, so a changed host or port is
                // used.
                rediscover()
            }
        }
        throw IllegalStateException("Richiesta non completata")
    }

    private fun requestOnce(path: String, json: JSONObject?, session: String?, maxBytes: Int): JSONObject {
        // A JSON body turns the request into a POST; without one it is a GET, as status sends.
        val builder = Request.Builder().url("$base$path")
        json?.let { builder.post(it.toString().toRequestBody("application/json".toMediaType())) }
        session?.let { builder.header("Authorization", "Bearer $it") }
        // Fingerprint comparisons can run long, so they use the transfer client and are registered
        // in transfer to be cancellable.
        val comparing = path in setOf("/files/fingerprints", "/files/phone/fingerprints")
        val selected = if (path == "/files/phone/manifest" || comparing) transferClient else client
        val call = selected.newCall(builder.build()).also { if (comparing) transfer = it }
        try {
            call.execute().use { response ->
                if (response.code != 200) throw ServerResponseException(response.code)
                val stream = response.body?.byteStream() ?: throw IllegalStateException("Risposta vuota")
                // One spare byte detects an oversized reply: reading stops at maxBytes + 1.
                // Example with maxBytes 4096: a 5000-byte body fills 4097 bytes and the check
                // throws IllegalStateException.
                val buffer = ByteArray(maxBytes + 1)
                var read = 0
                while (read < buffer.size) {
                    val count = stream.read(buffer, read, buffer.size - read)
                    if (count < 0) break
                    read += count
                }
                check(read <= maxBytes)
                return JSONObject(String(buffer, 0, read, Charsets.UTF_8))
            }
        } finally {
            // Cleared only if no other transfer replaced this call meanwhile.
            if (comparing && transfer === call) transfer = null
        }
    }

    /**
     * The name is cut to 60 characters before sending.
     */
    fun pair(name: String) = request("/pair", JSONObject().put("token", invite.token).put("name", name.take(60)))
    fun poll(secret: String) = request("/poll", JSONObject().put("poll", secret))
    fun remember(session: String, guid: String) = request("/remember", JSONObject().put("guid", guid), session)
    fun forget(session: String) = request("/forget", JSONObject(), session)
    fun status(session: String) = request("/status", null, session)
    fun phoneSync(session: String, folders: JSONArray) =
        request("/files/phone/sync", JSONObject().put("path", "").put("folders", folders), session, 8 * 1024 * 1024)

    fun phoneAccessDecision(session: String, id: String) =
        request("/files/phone/access", JSONObject().put("path", id), session)

    fun phoneListing(
        session: String,
        id: String,
        entries: JSONArray,
        error: Boolean,
        more: Boolean = false,
        forWrite: Boolean = false,
    ) = request(
        "/files/phone/listing",
        JSONObject().put("path", id).put("entries", entries).put("error", error).put("more", more).put("forWrite", forWrite),
        session,
    )

    /**
     * The body is measured in UTF-8 bytes against the same 8 MiB bound used for the reply; a
     * larger manifest throws IllegalArgumentException before any request is made.
     */
    fun phoneManifest(session: String, id: String, files: JSONArray) = JSONObject()
        .put("path", id).put("files", files).also { body ->
            val bytes = body.toString().toByteArray(Charsets.UTF_8).size
            require(bytes <= 8 * 1024 * 1024)
        }.let { request("/files/phone/manifest", it, session, 8 * 1024 * 1024) }

    /** Requests sample fingerprints for the given PC files, one entry per distinct path. */
    fun fingerprints(session: String, files: List<PcFile>): Map<String, String> {
        // An empty list makes no request, and duplicate paths are sent only once.
        if (files.isEmpty()) return emptyMap()
        val array = JSONArray().apply {
            files.distinctBy(PcFile::path).forEach {
                put(JSONObject().put("path", it.path).put("size", it.size).put("modified", it.modified))
            }
        }
        return samples(request("/files/fingerprints", JSONObject().put("path", "").put("files", array), session, 8 * 1024 * 1024))
    }

    /**
     * Reply format matches fingerprints, but items are named by id within the given offer.
     */
    fun offerFingerprints(session: String, offer: String, ids: List<String>): Map<String, String> {
        if (ids.isEmpty()) return emptyMap()
        return samples(
            request(
                "/files/phone/fingerprints",
                JSONObject().put("path", offer).put("files", JSONArray(ids)),
                session,
                8 * 1024 * 1024,
            ),
        )
    }

    /**
     * Only a sample-v1 reply is read; another algorithm, a missing samples object or blank values
     * give no entry, so callers see absent keys instead of errors.
     */
    private fun samples(json: JSONObject): Map<String, String> {
        if (json.optString("algorithm") != "sample-v1") return emptyMap()
        val values = json.optJSONObject("samples") ?: return emptyMap()
        return values.keys().asSequence().mapNotNull { path -> values.optString(path).takeIf(String::isNotBlank)?.let { path to it } }.toMap()
    }

    fun phoneReceiveFailed(session: String, id: String, status: String) =
        request("/files/phone/fail", JSONObject().put("path", id).put("status", status), session)

    fun phoneOffer(session: String) =
        request("/files/phone/pending", JSONObject().put("path", ""), session, 256 * 1024)

    fun decidePhoneOffer(session: String, id: String, accept: Boolean, skipIds: List<String> = emptyList()) =
        request(
            "/files/phone/decide",
            JSONObject().put("path", id).put("accept", accept).put("skipIds", JSONArray(skipIds)),
            session,
            256 * 1024,
        )

    fun finishPhoneOffer(session: String, id: String, status: String) =
        request("/files/phone/finish", JSONObject().put("path", id).put("status", status), session)

    /** Cancels the running transfer call and invalidates downloads started before this point. */
    fun cancelTransfer() {
        // The generation is bumped before cancelling, so a download that has not yet registered
        // its call still stops at its next checkActive.
        transferGeneration.incrementAndGet()
        transfer?.cancel()
    }

    /**
     * Looks the PC up by certificate fingerprint and swaps base; when closed or nothing is found,
     * base stays as it was.
     */
    fun rediscover() {
        if (closed) return
        val endpoint = discoverRememberedPc(invite.fingerprint) ?: return
        base = "https://${endpoint.first}:${endpoint.second}"
    }

    /**
     * Returns the id from the reply; a reply without id throws JSONException.
     */
    fun startBackup(session: String, paths: List<String>, destination: String) =
        request(
            "/files/backup",
            JSONObject().put("path", destination).put("sources", JSONArray(paths)),
            session,
        ).getString("id")

    fun currentBackup(session: String) =
        request("/files/backup/current", JSONObject().put("path", ""), session, 32 * 1024)

    fun backupStatus(session: String, id: String) =
        request("/files/backup/status", JSONObject().put("path", id), session, 32 * 1024)

    fun cancelBackup(session: String, id: String) =
        request("/files/backup/cancel", JSONObject().put("path", id), session)

    /**
     * Runs asynchronously on client's dispatcher, so the 8 second call limit applies and close
     * cancels it through cancelAll.
     */
    suspend fun image(session: String, path: String, preview: Boolean, edge: Int = 64): ByteArray =
        suspendCancellableCoroutine { continuation ->
            val started = SystemClock.elapsedRealtime()
            // edge is sent as the size field for either endpoint.
            val endpoint = if (preview) "/files/preview" else "/files/thumbnail"
            val json = JSONObject().put("path", path).put("size", edge)
            val call = client.newCall(
                Request.Builder().url("$base$endpoint").header("Authorization", "Bearer $session")
                    .post(json.toString().toRequestBody("application/json".toMediaType())).build(),
            )
            // Cancelling the coroutine cancels the HTTP call, which then ends through onFailure.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) = continuation.resumeWithException(error)
                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use {
                            if (it.code != 200) throw ServerResponseException(it.code)
                            // The whole image body is read into memory before resuming.
                            continuation.resume(it.body!!.bytes())
                        }
                    } catch (error: Exception) {
                        continuation.resumeWithException(error)
                    }
                }
            })
        }

    /**
     * Returns the path field of the reply.
     */
    fun mkdir(session: String, path: String, name: String, reuse: Boolean = false) =
        request("/files/mkdir", JSONObject().put("path", path).put("name", name).put("reuse", reuse), session)
            .getString("path")

    fun photoFocus(session: String, path: String, id: String, active: Boolean) =
        request(
            "/files/media/focus",
            JSONObject().put("path", path).put("id", id).put("active", active),
            session,
        )

    fun photoMetadata(session: String, path: String): JSONObject =
        request("/files/stat", JSONObject().put("path", path), session)

    /**
     * Pages through list until nextOffset is negative. Example: replies with nextOffset 200, 400,
     * then -1 make three requests at offsets 0, 200 and 400.
     */
    fun allFiles(session: String, path: String): List<PcFile> {
        val result = mutableListOf<PcFile>()
        var offset = 0
        while (true) {
            val response = list(session, path, offset)
            val entries = response.getJSONArray("entries")
            for (index in 0 until entries.length()) {
                val entry = entries.getJSONObject(index)
                result += PcFile(
                    name = entry.getString("name"),
                    path = entry.getString("path"),
                    directory = entry.getBoolean("directory"),
                    size = entry.getLong("size"),
                    modified = entry.optLong("modified"),
                )
            }
            val next = response.getInt("nextOffset")
            // A nextOffset that does not move forward is rejected, which stops an endless loop on
            // one page.
            check(next < 0 || next > offset)
            offset = next
            if (offset < 0) break
        }
        // Entries whose path was already seen are dropped, keeping the first.
        return result.distinctBy(PcFile::path)
    }

    fun list(session: String, path: String, offset: Int) =
        request("/files/list", JSONObject().put("path", path).put("offset", offset), session, 128 * 1024)

    fun upload(
        session: String,
        folder: String,
        name: String,
        hash: String,
        size: Long,
        open: () -> InputStream,
        phoneReceive: Boolean = false,
        overwrite: Boolean = false,
        progress: (Long) -> Unit,
    ): JSONObject {
        // Header values are sent as UTF-8 Base64 so any file or folder name survives transport.
        fun encoded(value: String) = Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        // Running count of bytes written, passed to progress after each chunk.
        var sent = 0L
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()

            // The input is opened through open each time OkHttp writes the body and closed
            // afterwards.
            override fun writeTo(sink: BufferedSink) {
                open().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        sink.write(buffer, 0, count)
                        sent += count
                        progress(sent)
                    }
                }
            }
        }
        // Uses the transfer client and registers the call so cancelTransfer can abort it
        // mid-upload.
        val call = transferClient.newCall(
            Request.Builder()
                .url("$base${if (phoneReceive) "/files/phone/upload" else "/files/upload"}")
                .header("Authorization", "Bearer $session")
                .header("X-Folder", encoded(folder))
                .header("X-File-Name", encoded(name))
                .header("X-Content-SHA256", hash)
                .header("X-File-Size", size.toString())
                .header("X-Overwrite", overwrite.toString())
                .post(body)
                .build(),
        ).also { transfer = it }
        try {
            call.execute().use { response ->
                if (response.code != 200) throw IllegalStateException("Invio rifiutato. Controlla la cartella condivisa sul PC.")
                val source = response.body!!.source()
                // An unknown length (-1) is treated as 4096, and a reply that ends sooner is read up
                // to its end. At most 4096 bytes of the reply are parsed.
                val max = response.body!!.contentLength().let { if (it < 0) 4096L else it }
                source.request(minOf(max, 4096L))
                return JSONObject(source.readUtf8(minOf(max, 4096L, source.buffer.size)))
            }
        } finally { if (transfer === call) transfer = null }
    }

    fun download(
        session: String,
        path: String,
        target: File,
        onRetry: (String) -> Unit = {},
        offerId: String? = null,
        mediaId: String? = null,
        progress: (Long) -> Unit,
    ) {
        // Captured once so every later checkActive compares against the generation in force when
        // this download began.
        val generation = transferGeneration.get()
        // Set by the first retry so later opens report whether the download resumed or restarted.
        var retryingContent = false
        DownloadRecovery.receive(
            target,
            open = { offset, expected ->
                checkActive(generation)
                val builder = Request.Builder()
                    .url("$base${if (offerId == null) "/files/download" else "/files/phone/download"}")
                    .header("Authorization", "Bearer $session")
                    .post(
                        JSONObject().put("path", path).apply { offerId?.let { put("offer", it) } }.toString()
                            .toRequestBody("application/json".toMediaType()),
                    )
                mediaId?.let { builder.header("X-Photo-Session", it) }
                if (offset > 0L && expected != null) {
                    // The remainder is asked for only if the file still matches the expected
                    // value; otherwise the server may answer 200 with the full body.
                    builder.header("Range", "bytes=$offset-").header("If-Range", "\"$expected\"")
                }
                val call = transferClient.newCall(builder.build()).also { transfer = it }
                try {
                    // Checked again after registering the call, so a cancel landing between the
                    // two checks still stops it before execute.
                    checkActive(generation)
                    val response = call.execute()
                    try {
                        if (response.code != 200 && response.code != 206) throw ServerResponseException(response.code)
                        val hash = response.header("X-Content-SHA256") ?: throw IllegalStateException("Verifica mancante")
                        val size = response.header("X-File-Size")?.toLongOrNull()
                            ?: throw IllegalStateException("Dimensione mancante")
                        // For 206 the Content-Range must run to the last byte of the whole file.
                        // Example: size 1000 requires bytes N-999/1000, and N becomes the start
                        // offset.
                        val startOffset = if (response.code == 206) {
                            val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)")
                                .matchEntire(response.header("Content-Range").orEmpty())
                                ?: throw IllegalStateException("Intervallo mancante")
                            check(range.groupValues[2].toLong() == size - 1 && range.groupValues[3].toLong() == size)
                            range.groupValues[1].toLong()
                        } else 0L
                        if (retryingContent) {
                            onRetry(if (response.code == 206) "Download ripreso dal punto interrotto" else "Download riavviato in sicurezza")
                        }
                        // The response stays open for streaming; the closing lambda closes it and
                        // releases transfer once the stream is done.
                        DownloadResponse(response.code, hash, size, startOffset, response.body!!.byteStream()) {
                            response.close()
                            if (transfer === call) transfer = null
                        }
                    } catch (error: Throwable) {
                        // A failure before the stream is handed over closes the response here,
                        // since nothing else owns it yet.
                        response.close()
                        throw error
                    }
                } catch (error: Throwable) {
                    // Releases transfer when execute or validation fails, unless another transfer
                    // has replaced it.
                    if (transfer === call) transfer = null
                    throw error
                }
            },
            retry = { _ ->
                retryingContent = true
                checkActive(generation)
                rediscover()
            },
            checkActive = { checkActive(generation) },
            progress = { total ->
                checkActive(generation)
                progress(total)
            },
        )
    }

    /**
     * Fails when the client is closed, the generation has changed or the thread was interrupted.
     */
    private fun checkActive(generation: Long) {
        if (closed || transferGeneration.get() != generation || Thread.currentThread().isInterrupted)
            throw CancellationException("Trasferimento annullato")
    }

    override fun close() {
        // Set first so rediscover and checkActive stop; cancelTransfer covers the bulk call and
        // cancelAll covers calls on the dispatcher both clients share.
        closed = true
        cancelTransfer()
        client.dispatcher.cancelAll()
        // Disposal is moved off the main thread onto a daemon thread when close is called from it.
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            Thread(::dispose, "pairing-close").apply { isDaemon = true }.start()
        } else {
            dispose()
        }
    }

    private fun dispose() {
        client.connectionPool.evictAll()
        // The executor is shared with transferClient, so after this neither client can run calls.
        client.dispatcher.executorService.shutdown()
    }

    /** Builds the streaming URI for a PC video and a data source that sends the session token. */
    internal fun videoSource(session: String, path: String): Pair<Uri, DataSource.Factory> {
        // The path is URL-encoded into the query string, and the URI keeps base as it is now, so a
        // later rediscover does not update it.
        val uri = Uri.parse("$base/files/video?path=${URLEncoder.encode(path, "UTF-8")}")
        val connection = client.newBuilder()
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        // Each request from this factory carries the session as a Bearer header; the connection
        // keeps the pinned TLS setup and allows 15 seconds of read silence.
        val raw = OkHttpDataSource.Factory(connection)
            .setDefaultRequestProperties(mapOf("Authorization" to "Bearer $session"))
        return uri to raw
    }
}
