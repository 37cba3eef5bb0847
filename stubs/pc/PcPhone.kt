// Part of the replacement of the PC program, for runs and tests: the /files/phone/* endpoints. The PC's
// requests to the phone (folder access, listings, offers, pulls), typed at the console, are queued and
// handed out in /files/phone/sync replies until the phone answers them.
package calnevan.pc

import com.calnevan.shared.ChunkFingerprint
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PcPhone(private val pc: PcReplacement) {
    private class Access(val id: String, val rootRead: Boolean, val scope: String, val before: Set<String>)
    private class Listing(val id: String, val json: JSONObject, val created: Long) { var sent = 0L }
    private class Offer(val json: JSONObject, val sources: Map<String, File>) {
        var state = "pending"
        var skip = emptySet<String>()
    }
    private class Receive(val id: String, val json: JSONObject, val destination: File) {
        var started = false
        var ended = false
        val expected = HashMap<String, Pair<Long, String>>()
    }

    private val grants = HashMap<Device, List<JSONObject>>()
    private val removed = LinkedHashSet<String>()
    private val accesses = ArrayList<Access>()
    private val listings = ArrayList<Listing>()
    private val offers = LinkedHashMap<String, Offer>()
    private val receives = LinkedHashMap<String, Receive>()

    val routes: Map<String, (Call) -> JSONObject?> = mapOf(
        "/files/phone/sync" to ::sync, "/files/phone/access" to ::accessAnswered, "/files/phone/listing" to ::listing,
        "/files/phone/manifest" to ::manifest, "/files/phone/upload" to ::upload, "/files/phone/fail" to ::fail,
        "/files/phone/pending" to ::pending, "/files/phone/fingerprints" to ::fingerprints,
        "/files/phone/decide" to ::decide, "/files/phone/download" to ::download, "/files/phone/finish" to ::finish,
    )

    private fun id() = UUID.randomUUID().toString()

    private fun grantId(grant: JSONObject) = grant.optString("id").ifEmpty { grant.optString("folderId") }

    private fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

    /** Console: ask for a phone folder (no scope: the user picks one, with a write folder), or read-only root/Download. */
    @Synchronized
    fun access(scope: String?) {
        val access = Access(id(), scope != null, scope ?: "root", grants.values.flatten().map(::grantId).toSet())
        accesses += access
        pc.out("access ${access.id} asked")
    }

    /** Console: ask the phone for a page of a granted folder (its write folder with [forWrite]). */
    @Synchronized
    fun list(folderId: String, path: String, offset: Int, forWrite: Boolean) {
        val json = JSONObject().put("id", id()).put("folderId", folderId).put("path", path).put("offset", offset).put("forWrite", forWrite)
        listings += Listing(json.getString("id"), json, System.currentTimeMillis())
        pc.out("listing ${json.getString("id")} asked")
    }

    /** Console: pull phone paths of a granted folder into a PC folder. */
    @Synchronized
    fun pull(folderId: String, pcFolder: String, paths: List<String>) {
        require(paths.isNotEmpty()) { "no phone path" }
        val destination = pc.files.resolve(pcFolder).takeIf { it.isDirectory } ?: throw IllegalArgumentException("not a folder: $pcFolder")
        val receive = Receive(id(), JSONObject().put("folderId", folderId).put("paths", JSONArray(paths)), destination)
        receive.json.put("id", receive.id)
        receives[receive.id] = receive
        pc.out("receive ${receive.id} asked")
    }

    /** Console: offer PC files and folders to the phone, into [phoneFolder] of a granted folder's write folder. */
    @Synchronized
    fun offer(folderId: String, phoneFolder: String, pcPaths: List<String>) {
        require(pcPaths.isNotEmpty()) { "no PC path" }
        val files = JSONArray()
        val sources = HashMap<String, File>()
        fun add(file: File, relative: String) {
            val item = JSONObject().put("id", "f${files.length() + 1}").put("name", file.name).put("relative", relative)
                .put("directory", file.isDirectory)
            files.put(item)
            if (file.isDirectory) {
                item.put("size", 0L).put("hash", "")
                file.listFiles().orEmpty().sortedBy { it.name }.forEach { add(it, "$relative/${it.name}") }
            } else {
                item.put("size", file.length()).put("hash", pc.files.hash(file))
                sources[item.getString("id")] = file
            }
        }
        pcPaths.forEach { path -> pc.files.resolve(path).let { add(it, it.name) } }
        val json = JSONObject().put("id", id()).put("folderId", folderId).put("pc", pc.serverName)
            .put("total", sources.values.sumOf(File::length)).put("destinationPath", phoneFolder).put("overwrite", false)
            .put("files", files)
        offers[json.getString("id")] = Offer(json, sources)
        pc.out("offer ${json.getString("id")} asked: ${sources.size} files")
    }

    /** Console: the PC user removes a phone folder; the phone is told until the folder is no longer published. */
    @Synchronized
    fun remove(folderId: String) {
        removed += folderId
        pc.out("folder $folderId removed")
    }

    @Synchronized
    private fun sync(c: Call): JSONObject {
        val device = c.device!!
        val folders = c.body.optJSONArray("folders") ?: JSONArray()
        val published = (0 until folders.length()).map { folders.getJSONObject(it) }
        if (grants[device]?.map(JSONObject::toString) != published.map(JSONObject::toString)) {
            pc.out("folders of ${device.name}: ${published.size}")
            published.forEach {
                pc.out("folder ${grantId(it)} \"${it.optString("label")}\" enabled=${it.optBoolean("enabled")} " +
                    "readOnly=${it.optBoolean("readOnly")} write=\"${it.optString("writeLabel")}\"")
            }
        }
        grants[device] = published
        val reply = JSONObject().put("serverName", pc.serverName)
        removed.retainAll(grants.values.flatten().map(::grantId).toSet())
        if (removed.isNotEmpty()) reply.put("revoked", JSONArray(removed)).put("removedFolders", JSONArray(removed))
        accesses.firstOrNull()?.let {
            reply.put("access", JSONObject().put("id", it.id).put("pc", pc.serverName).put("rootRead", it.rootRead).put("readScope", it.scope))
        }
        val now = System.currentTimeMillis()
        listings.filter { now - it.created > 60_000 }.forEach { pc.out("listing ${it.id} expired") }
        listings.removeIf { now - it.created > 60_000 }
        // A listing is handed out again at most every 10 s until answered.
        val due = listings.filter { now - it.sent >= 10_000 }.onEach { it.sent = now }
        if (due.isNotEmpty()) reply.put("listings", JSONArray(due.map { it.json })).put("listing", due[0].json)
        offers.values.firstOrNull { it.state == "pending" }?.let { reply.put("offer", it.json) }
        receives.values.firstOrNull { !it.started && !it.ended }?.let { reply.put("receive", it.json) }
        return reply
    }

    /** The phone answered an access request; a grant it did not publish before means it was granted. */
    @Synchronized
    private fun accessAnswered(c: Call): JSONObject {
        val access = accesses.find { it.id == c.body.getString("path") } ?: return JSONObject()
        accesses -= access
        val granted = grants[c.device!!].orEmpty()
            .filter { grantId(it) !in access.before && (!access.rootRead || it.optBoolean("readOnly")) }
        pc.out(
            if (granted.isEmpty()) "access ${access.id} declined"
            else "access ${access.id} granted: " + granted.joinToString { "folder ${grantId(it)} \"${it.optString("label")}\"" },
        )
        return JSONObject()
    }

    @Synchronized
    private fun listing(c: Call): JSONObject {
        val listing = listings.find { it.id == c.body.optString("path") } ?: return JSONObject()
        listings -= listing
        val path = listing.json.getString("path")
        val entries = c.body.optJSONArray("entries") ?: JSONArray()
        pc.out(
            "listing ${listing.id} of ${listing.json.getString("folderId")} \"$path\": " +
                if (c.body.optBoolean("error")) "error" else "${entries.length()} entries, more=${c.body.optBoolean("more")}",
        )
        for (i in 0 until entries.length()) {
            val entry = entries.getJSONObject(i)
            val name = entry.optString("name")
            val entryPath = entry.optString("path").ifEmpty { if (path.isEmpty()) name else "$path/$name" }
            pc.out(if (entry.optBoolean("directory")) "  dir $entryPath" else "  file $entryPath ${entry.optLong("size")}")
        }
        return JSONObject()
    }

    private fun receive(id: String) = synchronized(this) { receives[id] }?.takeIf { !it.ended } ?: throw HttpError(404)

    /** Files already on the PC with the same size and SHA-256 are skipped; folders are made at once. */
    private fun manifest(c: Call): JSONObject {
        val receive = receive(c.body.getString("path"))
        val files = c.body.getJSONArray("files")
        val skip = JSONArray()
        val expected = HashMap<String, Pair<Long, String>>()
        for (i in 0 until files.length()) {
            val item = files.getJSONObject(i)
            val path = item.getString("path")
            pc.files.segments(path)
            val target = File(receive.destination, path)
            val size = item.getLong("size")
            val hash = item.optString("hash").lowercase()
            when {
                item.getBoolean("directory") -> target.mkdirs()
                target.isFile && target.length() == size && pc.files.hash(target) == hash -> skip.put(path)
                else -> expected[path] = size to hash
            }
        }
        synchronized(this) {
            receive.started = true
            receive.expected.clear()
            receive.expected += expected
            pc.out("receive ${receive.id}: ${expected.size} to upload, ${skip.length()} already present")
            if (expected.isEmpty()) complete(receive)
        }
        return JSONObject().put("status", "ok").put("skipPaths", skip)
    }

    private fun complete(receive: Receive) {
        receive.ended = true
        pc.out("receive ${receive.id} complete")
    }

    /** A file of a receive: X-Folder is the receive id, X-File-Name the manifest path. An existing different file is kept. */
    private fun upload(c: Call): JSONObject {
        val receive = receive(c.decoded("X-Folder"))
        val path = c.decoded("X-File-Name")
        val (size, hash) = synchronized(this) { receive.expected[path] } ?: throw HttpError(404)
        if (c.header("X-File-Size").toLong() != size || c.header("X-Content-SHA256").lowercase() != hash) throw HttpError(400)
        val target = File(receive.destination, path)
        target.parentFile.mkdirs()
        val part = pc.files.receiveBody(c, target.parentFile)
        var stored = target
        var copy = 0
        while (stored.exists()) {
            stored = File(target.parentFile, "${target.nameWithoutExtension} (${++copy})" + target.extension.let { if (it.isEmpty()) "" else ".$it" })
        }
        Files.move(part.toPath(), stored.toPath(), StandardCopyOption.ATOMIC_MOVE)
        synchronized(this) {
            pc.out("receive ${receive.id}: stored ${stored.relativeTo(pc.root).invariantSeparatorsPath}")
            receive.expected.remove(path)
            if (receive.expected.isEmpty()) complete(receive)
        }
        return JSONObject().put("status", "ok")
    }

    @Synchronized
    private fun fail(c: Call): JSONObject {
        val receive = receives[c.body.getString("path")] ?: return JSONObject()
        receive.ended = true
        pc.out("receive ${receive.id} ended: ${c.body.optString("status")}")
        return JSONObject()
    }

    @Synchronized
    private fun pending(c: Call): JSONObject =
        offers.values.firstOrNull { it.state == "pending" }?.let { JSONObject().put("offer", it.json) } ?: JSONObject()

    private fun offer(id: String) = synchronized(this) { offers[id] } ?: throw HttpError(404)

    private fun fingerprints(c: Call): JSONObject {
        val offer = offer(c.body.getString("path"))
        val samples = JSONObject()
        strings(c.body.optJSONArray("files")).forEach { id ->
            offer.sources[id]?.let { file -> runCatching { samples.put(id, ChunkFingerprint.file(file, file.length())) } }
        }
        return JSONObject().put("algorithm", "sample-v1").put("samples", samples)
    }

    @Synchronized
    private fun decide(c: Call): JSONObject {
        val offer = offer(c.body.getString("path"))
        if (offer.state == "pending") {
            offer.state = if (c.body.getBoolean("accept")) "accepted" else "declined"
            offer.skip = strings(c.body.optJSONArray("skipIds")).toSet()
            pc.out("offer ${offer.json.getString("id")} ${offer.state}, ${offer.skip.size} skipped")
        }
        return JSONObject()
    }

    /** A file of an accepted offer, served as /files/download does, with the hash the offer gave. */
    private fun download(c: Call): JSONObject? {
        val offer = offer(c.body.getString("offer"))
        val id = c.body.getString("path")
        if (offer.state != "accepted" || id in offer.skip) throw HttpError(403)
        val file = offer.sources[id]?.takeIf { it.isFile } ?: throw HttpError(404)
        val hash = pc.files.hash(file)
        val files = offer.json.getJSONArray("files")
        if ((0 until files.length()).map { files.getJSONObject(it) }.none { it.getString("id") == id && it.getString("hash") == hash }) {
            throw HttpError(409)
        }
        pc.files.serve(c.ex, file, hash)
        return null
    }

    @Synchronized
    private fun finish(c: Call): JSONObject {
        val offer = offer(c.body.getString("path"))
        offer.state = c.body.optString("status", "complete")
        pc.out("offer ${offer.json.getString("id")} finished: ${offer.state}")
        return JSONObject()
    }
}
