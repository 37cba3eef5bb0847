// Part of the replacement of the PC program, for runs and tests: the /files/* endpoints on the shared
// folder (listing, transfers, images, video, fingerprints) and the ZIP backups.
package calnevan.pc

import com.calnevan.shared.BackupPlan
import com.calnevan.shared.ChunkFingerprint
import com.calnevan.shared.MediaWorkPolicy
import com.calnevan.shared.ThumbnailProfile
import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the /files routes over folders under pc.root: each handler reads a Call and returns the
 * JSON reply, or null after writing the reply itself (download, thumbnail, preview, video). Paths
 * pass through segments and resolve, which refuse empty, dot, backslash or NUL segments and need
 * an existing first-level folder. Uploads stream into a part file checked against the size and
 * SHA-256 headers, then move atomically into place. A backup runs on a daemon thread, one ZIP per
 * source, publishing progress in volatile fields read by the status routes; starting one while
 * another runs gives 409.
 */
class PcFiles(private val pc: PcReplacement) {
    private val hashes = ConcurrentHashMap<String, String>()
    private val media = MediaWorkPolicy()
    private val focusSeen = HashMap<String, Long>()
    private val backups = LinkedHashMap<String, Backup>()

    val routes: Map<String, (Call) -> JSONObject?> = mapOf(
        "/files/list" to ::list, "/files/stat" to ::stat, "/files/mkdir" to ::mkdir, "/files/upload" to ::upload,
        "/files/download" to ::download, "/files/fingerprints" to ::fingerprints, "/files/media/focus" to ::focus,
        "/files/thumbnail" to { c -> image(c, false) }, "/files/preview" to { c -> image(c, true) }, "/files/video" to ::video,
        "/files/backup" to ::backup, "/files/backup/current" to ::current, "/files/backup/status" to ::backupStatus,
        "/files/backup/cancel" to ::cancel,
    )

    fun stop() = synchronized(backups) { backups.values.forEach { it.cancel = true } }

    /** Path segments, rejecting anything that could leave the folder. */
    fun segments(path: String) = path.split('/').also { parts ->
        if (parts.any { it.isEmpty() || it == "." || it == ".." || '\\' in it || '\u0000' in it }) throw HttpError(403)
    }

    /** The existing file or folder of a PC path; its first segment is a shared folder (a folder of data/shared). */
    fun resolve(path: String): File {
        if (path.isEmpty()) throw HttpError(403)
        if (!File(pc.root, segments(path)[0]).isDirectory) throw HttpError(404)
        return File(pc.root, path).takeIf { it.exists() } ?: throw HttpError(404)
    }

    private fun folder(path: String) = resolve(path).takeIf { it.isDirectory } ?: throw HttpError(404)

    private fun name(name: String) = name.also { segments(it).singleOrNull() ?: throw HttpError(400) }

    private fun join(parent: String, name: String) = if (parent.isEmpty()) name else "$parent/$name"

    /** SHA-256 of a file, kept while its size and modification time stay the same. */
    fun hash(file: File): String = hashes.getOrPut("${file.absolutePath}|${file.length()}|${file.lastModified()}") {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 16)
            while (true) {
                val count = input.read(buffer).takeIf { it >= 0 } ?: break
                digest.update(buffer, 0, count)
            }
        }
        digest.digest().hex()
    }

    /** Streams the request body into a part file of [dir], checked against X-File-Size and X-Content-SHA256. */
    fun receiveBody(c: Call, dir: File): File {
        val size = c.header("X-File-Size").toLong()
        val hash = c.header("X-Content-SHA256").lowercase()
        val part = File.createTempFile(".upload-", ".part", dir)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var count = 0L
            part.outputStream().use { output ->
                val buffer = ByteArray(1 shl 16)
                while (true) {
                    val read = c.ex.requestBody.read(buffer).takeIf { it >= 0 } ?: break
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                    count += read
                }
            }
            if (count != size || digest.digest().hex() != hash) throw HttpError(400)
            return part
        } catch (e: Throwable) {
            part.delete()
            throw e
        }
    }

    /** A download reply: the whole file, or from the Range offset when If-Range names its current hash. */
    fun serve(ex: HttpExchange, file: File, hash: String) {
        val size = file.length()
        val from = Regex("bytes=(\\d+)-").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())?.groupValues?.get(1)?.toLong()
        val start = if (from != null && from < size && ex.requestHeaders.getFirst("If-Range") == "\"$hash\"") from else 0L
        ex.responseHeaders.set("X-Content-SHA256", hash)
        ex.responseHeaders.set("X-File-Size", size.toString())
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        if (start > 0) ex.responseHeaders.set("Content-Range", "bytes $start-${size - 1}/$size")
        ex.sendResponseHeaders(if (start > 0) 206 else 200, if (size == start) -1 else size - start)
        copy(file, start, size - start, ex.responseBody)
    }

    private fun copy(file: File, start: Long, count: Long, output: OutputStream) = file.inputStream().use { input ->
        input.skipNBytes(start)
        val buffer = ByteArray(1 shl 16)
        var left = count
        while (left > 0) {
            val read = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt()).takeIf { it >= 0 } ?: break
            output.write(buffer, 0, read)
            left -= read
        }
    }

    private fun entry(path: String, file: File) = JSONObject().put("name", file.name).put("path", path)
        .put("directory", file.isDirectory).put("size", if (file.isDirectory) 0L else file.length())
        .put("modified", file.lastModified()).put("version", "${file.length()}-${file.lastModified()}")

    private fun list(c: Call): JSONObject {
        val path = c.body.getString("path")
        val offset = c.body.optInt("offset")
        val children = (if (path.isEmpty()) pc.root.listFiles(File::isDirectory) else folder(path).listFiles())
            .orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name }))
        val page = children.drop(offset).take(PAGE)
        return JSONObject().put("entries", JSONArray(page.map { entry(join(path, it.name), it) }))
            .put("nextOffset", if (offset + PAGE < children.size) offset + PAGE else -1)
            .put("label", path).put("virtualRoot", path.isEmpty())
    }

    private fun stat(c: Call): JSONObject {
        val path = c.body.getString("path")
        val file = resolve(path)
        return JSONObject().put("size", if (file.isDirectory) 0L else file.length()).put("modified", file.lastModified())
            .put("scope", path.substringBeforeLast('/', ""))
    }

    private fun mkdir(c: Call): JSONObject {
        val path = c.body.getString("path")
        val dir = File(folder(path), name(c.body.getString("name")))
        if (!(dir.isDirectory && c.body.optBoolean("reuse")) && !dir.mkdir()) throw HttpError(409)
        return JSONObject().put("path", join(path, dir.name))
    }

    private fun upload(c: Call): JSONObject {
        val path = c.decoded("X-Folder")
        val target = File(folder(path), name(c.decoded("X-File-Name")))
        val part = receiveBody(c, target.parentFile)
        if (target.isDirectory || (target.exists() && c.ex.requestHeaders.getFirst("X-Overwrite") != "true")) {
            part.delete()
            throw HttpError(409)
        }
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        pc.out("received ${join(path, target.name)} (${target.length()} bytes)")
        return JSONObject().put("status", "ok").put("path", join(path, target.name)).put("size", target.length())
            .put("sha256", c.header("X-Content-SHA256").lowercase())
    }

    private fun download(c: Call): JSONObject? {
        val file = resolve(c.body.getString("path")).takeIf { it.isFile } ?: throw HttpError(404)
        serve(c.ex, file, hash(file))
        return null
    }

    private fun fingerprints(c: Call): JSONObject {
        val files = c.body.getJSONArray("files")
        val samples = JSONObject()
        for (i in 0 until files.length()) {
            val item = files.getJSONObject(i)
            val size = item.getLong("size")
            val modified = item.optLong("modified")
            runCatching {
                val file = resolve(item.getString("path"))
                if (file.isFile && file.length() == size && (modified == 0L || file.lastModified() == modified)) {
                    samples.put(item.getString("path"), ChunkFingerprint.file(file, size))
                }
            }
        }
        return JSONObject().put("algorithm", "sample-v1").put("samples", samples)
    }

    private fun focus(c: Call): JSONObject {
        val id = c.body.getString("id")
        val active = c.body.getBoolean("active")
        synchronized(media) {
            media.focus(id, active)
            if (active) focusSeen[id] = System.currentTimeMillis() else focusSeen.remove(id)
        }
        return JSONObject()
    }

    /** Thumbnails wait (at most 4 s) while a photo is focused; a focus lapses 10 s after its last refresh. */
    private fun thumbnailMayStart(): Boolean = synchronized(media) {
        val now = System.currentTimeMillis()
        focusSeen.entries.removeIf { (id, seen) -> (now - seen > 10_000).also { if (it) media.focus(id, false) } }
        media.canStart(MediaWorkPolicy.Kind.THUMBNAIL)
    }

    private fun image(c: Call, preview: Boolean): JSONObject? {
        val file = resolve(c.body.getString("path")).takeIf { it.isFile } ?: throw HttpError(404)
        val edge = c.body.getInt("size")
        val until = System.currentTimeMillis() + 4_000
        while (!preview && !thumbnailMayStart() && System.currentTimeMillis() < until) Thread.sleep(100)
        val source = oriented(ImageIO.read(file) ?: throw HttpError(415), orientation(file))
        val scale = minOf(1.0, edge.toDouble() / maxOf(source.width, source.height))
        val image = BufferedImage(maxOf(1, (source.width * scale).roundToInt()), maxOf(1, (source.height * scale).roundToInt()), BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            drawImage(source, 0, 0, image.width, image.height, null)
            dispose()
        }
        val quality = when {
            preview -> 85
            edge <= ThumbnailProfile.EDGE_PX -> ThumbnailProfile.QUALITY
            else -> ThumbnailProfile.GRID_QUALITY
        }
        val bytes = ByteArrayOutputStream().also { stream ->
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            ImageIO.createImageOutputStream(stream).use { output ->
                writer.output = output
                val param = writer.defaultWriteParam.apply {
                    compressionMode = ImageWriteParam.MODE_EXPLICIT
                    compressionQuality = quality / 100f
                }
                writer.write(null, IIOImage(image, null, null), param)
            }
            writer.dispose()
        }.toByteArray()
        pc.sendBytes(c.ex, 200, bytes, "image/jpeg")
        return null
    }

    /** The EXIF orientation tag of a JPEG (1 when there is none). The reply's pixels are turned and carry no EXIF. */
    private fun orientation(file: File): Int = runCatching {
        val head = file.inputStream().use { it.readNBytes(1 shl 16) }
        val tiff = String(head, Charsets.ISO_8859_1).indexOf("Exif\u0000\u0000").takeIf { it >= 0 }?.plus(6) ?: return 1
        val little = head[tiff] == 'I'.code.toByte()
        fun number(at: Int, bytes: Int) = (0 until bytes).fold(0) { value, i ->
            value or ((head[tiff + at + i].toInt() and 0xff) shl (8 * if (little) i else bytes - 1 - i))
        }
        val ifd = number(4, 4)
        (0 until number(ifd, 2)).map { ifd + 2 + 12 * it }.firstOrNull { number(it, 2) == 0x112 }?.let { number(it + 8, 2) } ?: 1
    }.getOrDefault(1)

    private fun oriented(image: BufferedImage, orientation: Int): BufferedImage {
        val quarters = when (orientation) { 6 -> 1; 3 -> 2; 8 -> 3; else -> return image }
        val turned = if (quarters == 2) BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        else BufferedImage(image.height, image.width, BufferedImage.TYPE_INT_RGB)
        turned.createGraphics().apply {
            when (quarters) { 1 -> translate(image.height, 0); 2 -> translate(image.width, image.height); else -> translate(0, image.width) }
            rotate(quarters * Math.PI / 2)
            drawImage(image, 0, 0, null)
            dispose()
        }
        return turned
    }

    /** GET /files/video?path=… (form-encoded), whole or by a single Range. */
    private fun video(c: Call): JSONObject? {
        val query = c.ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("path=") } ?: throw HttpError(400)
        val file = resolve(URLDecoder.decode(query.removePrefix("path="), Charsets.UTF_8)).takeIf { it.isFile } ?: throw HttpError(404)
        val size = file.length()
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(c.ex.requestHeaders.getFirst("Range").orEmpty())
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        val end = minOf(range?.groupValues?.get(2)?.toLongOrNull() ?: (size - 1), size - 1)
        if (range != null && start >= size) throw HttpError(416)
        c.ex.responseHeaders.set("Accept-Ranges", "bytes")
        c.ex.responseHeaders.set("Content-Type", Files.probeContentType(file.toPath())?.takeIf { it.startsWith("video/") } ?: "video/mp4")
        if (range != null) c.ex.responseHeaders.set("Content-Range", "bytes $start-$end/$size")
        val count = maxOf(0, end - start + 1)
        c.ex.sendResponseHeaders(if (range != null) 206 else 200, if (count == 0L) -1 else count)
        copy(file, start, count, c.ex.responseBody)
        return null
    }

    class Backup(val id: String, val plans: List<BackupPlan>) {
        @Volatile var status = "running"
        @Volatile var phase = "analysis"
        @Volatile var bytes = 0L
        @Volatile var total = 0L
        @Volatile var message = "Preparazione backup sul PC…"
        @Volatile var cancel = false
        fun json() = JSONObject().put("id", id).put("status", status).put("phase", phase).put("bytes", bytes).put("total", total)
            .put("percent", if (total > 0) (bytes * 100 / total).toInt().coerceIn(0, 100) else -1).put("message", message)
    }

    private fun backup(c: Call): JSONObject {
        val destination = c.body.getString("path")
        val target = folder(destination)
        val sources = c.body.getJSONArray("sources").let { array -> (0 until array.length()).map { array.getString(it) } }
        require(sources.isNotEmpty())
        for (source in sources) {
            val path = resolve(source).canonicalPath
            if (target.canonicalPath == path || target.canonicalPath.startsWith(path + File.separator)) throw HttpError(400)
        }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())
        // One ZIP per source, next to each other in the destination.
        val names = sources.map { it.substringAfterLast('/') }
        val plans = sources.mapIndexed { i, source ->
            val name = names[i] + (if (names.count { it == names[i] } > 1) "-${i + 1}" else "")
            BackupPlan("$name-$stamp.zip", source, destination, true)
        }
        val backup = Backup(UUID.randomUUID().toString(), plans)
        synchronized(backups) {
            if (backups.values.any { it.status == "running" }) throw HttpError(409)
            backups[backup.id] = backup
        }
        pc.out("backup ${backup.id} started: ${sources.joinToString()} -> $destination")
        thread(name = "pc-backup", isDaemon = true) { run(backup) }
        return JSONObject().put("id", backup.id)
    }

    private fun run(backup: Backup) {
        val zips = backup.plans.map { File(folder(it.destination), it.name) }
        try {
            val walks = backup.plans.map { plan -> resolve(plan.source).let { source -> source to source.walkTopDown().toList() } }
            backup.total = walks.sumOf { (_, files) -> files.filter(File::isFile).sumOf(File::length) }
            backup.phase = "archive"
            backup.message = "Backup in corso…"
            val buffer = ByteArray(1 shl 16)
            for ((index, walk) in walks.withIndex()) {
                val (source, files) = walk
                ZipOutputStream(zips[index].outputStream()).use { zip ->
                    for (file in files) {
                        val name = source.name + file.path.removePrefix(source.path).replace(File.separatorChar, '/')
                        zip.putNextEntry(ZipEntry(if (file.isDirectory) "$name/" else name))
                        if (file.isFile) file.inputStream().use { input ->
                            while (true) {
                                if (backup.cancel) throw InterruptedException()
                                val read = input.read(buffer).takeIf { it >= 0 } ?: break
                                zip.write(buffer, 0, read)
                                backup.bytes += read
                            }
                        }
                        zip.closeEntry()
                    }
                }
            }
            backup.phase = "verify"
            backup.message = "Verifica del backup…"
            for ((index, zip) in zips.withIndex()) {
                val expected = walks[index].second.size
                ZipFile(zip).use { file -> check(file.size() == expected) { "ZIP incompleto" }
                    file.entries().asSequence().forEach { entry -> file.getInputStream(entry).use { it.readAllBytes() } }
                }
            }
            backup.status = "complete"
            backup.message = "Backup completato"
        } catch (e: Throwable) {
            zips.forEach(File::delete)
            backup.status = if (backup.cancel) "cancelled" else "failed"
            backup.message = if (backup.cancel) "Backup annullato" else "Backup non riuscito: ${e.message ?: e}"
        }
        pc.out("backup ${backup.id} ${backup.status}")
    }

    private fun current(c: Call): JSONObject =
        synchronized(backups) { backups.values.lastOrNull()?.json() } ?: JSONObject().put("status", "none")

    private fun backupStatus(c: Call): JSONObject =
        synchronized(backups) { backups[c.body.getString("path")] }?.json() ?: throw HttpError(404)

    private fun cancel(c: Call): JSONObject {
        val backup = synchronized(backups) { backups[c.body.getString("path")] } ?: throw HttpError(404)
        if (backup.status == "running") backup.cancel = true
        return JSONObject()
    }

    companion object {
        const val PAGE = 200
    }
}
