/*
 * Keeps decoded thumbnails of files on a remote PC in two caches: an in-memory LruCache limited by
 * bitmap bytes, and a disk cache of .thumb files with one subfolder per hashed PC and folder path.
 * load is the entry point. It serializes work per cache key with a Mutex, then tries memory, then
 * disk, then calls the caller's fetch under a four-permit Semaphore, downsampling the bytes and
 * optionally writing them to disk. Downloads that decode too small fall back to fetchPreview and
 * are recorded in previewFallbacks, so later lookups skip the size check. Disk usage is tracked in
 * diskBytes under diskLock and trimmed oldest-first by last-modified time.
 */
package com.example.calnevan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.exifinterface.media.ExifInterface
import com.calnevan.shared.ThumbnailProfile
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

class RemoteThumbnailLoader(context: Context, private val maxCacheBytes: Long = MAX_CACHE_BYTES) {
    private val root = File(context.filesDir, "photo-grid-thumbnails-v2").apply { mkdirs() }
    /**
     * Stays null until the first accountWrite, which then counts the disk once; it is read and
     * written only under diskLock.
     */
    private var diskBytes: Long? = null
    private val diskLock = Any()
    /**
     * Capacity is in bytes, a quarter of... an eighth of the heap clamped to 12–64 MiB. For
     * example, a 256 MiB heap gives 32 MiB and a 64 MiB heap gets the 12 MiB floor; a 64x48
     * RGB_565 bitmap costs 6144 bytes.
     */
    private val memory = object : LruCache<String, Bitmap>(
    (Runtime.getRuntime().maxMemory() / 8).coerceIn(12L * 1024 * 1024, 64L * 1024 * 1024).toInt()
    ) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /**
     * Adds a finished write to the running disk total and trims the whole cache once the total
     * passes maxCacheBytes.
     */
    private fun accountWrite(bytes: Long) {
        synchronized(diskLock) {
            // The first write counts what is already on disk, including the new file.
            val current = diskBytes
            diskBytes = if (current == null) {
                // The new file is already on disk here, so its bytes are not added a second time.
                root.walkTopDown().filter { it.isFile && it.extension == "thumb" }.sumOf { it.length() }
            } else {
                current + bytes
            }
            if (diskBytes!! > maxCacheBytes) trimGlobal()
        }
    }
    /**
     * Keys whose bitmap is an undersized download or a preview; lookups accept these without the
     * resolution check.
     */
    private val previewFallbacks = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * At most four loads run the fetch section at once; memory and disk hits return before a
     * permit is taken.
     */
    private val requests = Semaphore(4)
    private val locks = ConcurrentHashMap<String, Mutex>()

    companion object {
        const val EDGE = 64
        const val MAX_PER_FOLDER = 10_000
        const val MAX_CACHE_BYTES = 512L * 1024 * 1024
        private val supported = setOf("jpg","jpeg","png","gif","bmp","webp","heic","heif","arw","cr2","cr3","nef","dng","raf","orf","rw2")
        // Matches on the text after the last dot, case-insensitively; a name without a dot gives
        // an empty extension and is rejected.
        fun supported(name: String) = name.substringAfterLast('.', "").lowercase() in supported
        fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Any change to the file's modified time, size, version or to the edge yields a new key. Files
     * under the old key are left behind until pruneFolder or a trim removes them.
     */
    fun key(fingerprint: String, file: PcFile, edge: Int = EDGE) =
        hash("$fingerprint|${file.path}|${file.name}|${file.modified}|${file.size}|${file.version}|$edge")
    /**
     * Uses the first 32 hex characters of the SHA-256, so each PC and parent path maps to one
     * fixed directory.
     */
    private fun folder(pc: String, path: String) = File(root, hash("$pc|$path").take(32))
    fun clearMemory() { memory.evictAll(); previewFallbacks.clear() }

    fun clearAll() {
        clearMemory()
        synchronized(diskLock) { root.deleteRecursively(); root.mkdirs(); diskBytes = 0L }
    }

    /**
     * Only counts a folder as prepared when every supported non-directory file has a usable
     * 256-edge file. An empty list counts as prepared.
     */
    fun isFolderPrepared(pc: String, files: List<PcFile>): Boolean {
        val photos = files.filter { !it.directory && supported(it.name) }
        return photos.all { hasCachedThumbnail(pc, it, 256) }
    }

    fun savePreparation(pc: String, files: List<PcFile>, done: Int, complete: Boolean) {
        // All files are taken to share the first file's parent path; an empty list uses the folder
        // for the empty path.
        val f = folder(pc, files.firstOrNull()?.path?.substringBeforeLast('/', "") ?: "")
        f.mkdirs()
        val combined = files.filter { !it.directory && supported(it.name) }
        // The manifest hashes the 256-edge keys in list order, so any change to a file or to the
        // order changes it.
        val payload = JSONObject().put("version",1).put("done",done).put("complete",complete)
            .put("manifest",hash(combined.joinToString("|"){ key(pc, it, 256) }))
        val tmp = File.createTempFile("manifest-", ".part", f)
        try {
            tmp.writeText(payload.toString())
            // Writing to a temp file first means preparation.json is replaced only by a complete
            // file. If the rename fails, check throws; the finally block then removes the leftover
            // temp file.
            check(tmp.renameTo(File(f, "preparation.json")))
        } finally { tmp.delete() }
    }

    fun hasCachedThumbnail(pc: String, file: PcFile, edge: Int = 256): Boolean {
        val cached = File(folder(pc, file.path.substringBeforeLast('/', "")), "${key(pc, file, edge)}.thumb")
        // Rejects empty files and files larger than a full response before decoding anything.
        if (!cached.isFile || cached.length() !in 1L..ThumbnailProfile.MAX_RESPONSE_BYTES) return false
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the dimensions without allocating pixels; an undecodable file
        // leaves them at -1 and fails the test below.
        BitmapFactory.decodeFile(cached.absolutePath, options)
        return maxOf(options.outWidth, options.outHeight) >= edge * 3 / 4
    }

    fun getMemory(key: String): Bitmap? = memory[key]

    private fun touch(file: File) {
        val now = System.currentTimeMillis()
        // Refreshes the timestamp at most once per 12 hours. trimGlobal evicts by this timestamp,
        // so recently read files survive longer.
        if (now - file.lastModified() > 12L * 60 * 60 * 1000) runCatching { file.setLastModified(now) }
    }

    /**
     * Checks existence only, unlike hasCachedThumbnail, which also checks size and dimensions.
     */
    fun hasThumbnailFile(pc: String, file: PcFile, edge: Int = EDGE): Boolean =
        File(folder(pc, file.path.substringBeforeLast('/', "")), "${key(pc, file, edge)}.thumb").isFile

    private fun persistBitmap(pc: String, file: PcFile, key: String, bitmap: Bitmap) {
        val directory = folder(pc, file.path.substringBeforeLast('/', ""))
        directory.mkdirs()
        val destination = File(directory, "$key.thumb")
        // An existing file is never overwritten, so a bitmap already on disk is not encoded again.
        if (destination.isFile) return
        val temporary = File(directory, "$key.part")
        try {
            // Re-encodes the bitmap as WEBP at quality 82, while the fetch path writes the
            // downloaded bytes unchanged.
            FileOutputStream(temporary).use { bitmap.compress(Bitmap.CompressFormat.WEBP, 82, it) }
            check(temporary.renameTo(destination))
            accountWrite(destination.length())
        } finally {
            temporary.delete()
        }
    }

    suspend fun load(
        pc: String, file: PcFile, edge: Int = EDGE,
        fetch: suspend () -> ByteArray?, fetchPreview: (suspend () -> ByteArray?)? = null,
        persist: Boolean = false
    ): Bitmap? {
        val key = key(pc, file, edge)
        // Concurrent loads of the same key run one after another, so the second usually finds the
        // first one's result in memory or on disk.
        val mutex = locks.computeIfAbsent(key) { Mutex() }
        // The mutex is dropped once no load holds or awaits it, so the map keeps no key for good.
        return try { mutex.withLock { loadUnlocked(pc, file, edge, fetch, fetchPreview, persist) } }
        finally { if (!mutex.isLocked) locks.remove(key, mutex) }
    }

    private suspend fun loadUnlocked(
        pc: String, file: PcFile, edge: Int,
        fetch: suspend () -> ByteArray?, fetchPreview: (suspend () -> ByteArray?)?, persist: Boolean
    ): Bitmap? {
        if (file.directory || !supported(file.name)) return null
        val key = key(pc, file, edge)
        // A fallback bitmap is returned as is; any other cached bitmap must pass the resolution
        // check, or it is evicted and the lookup continues.
        memory[key]?.let { cached ->
            if (key in previewFallbacks) {
                if (persist) persistBitmap(pc, file, key, cached)
                return cached
            }
            if (isUsableResolution(cached, edge)) {
                if (persist) persistBitmap(pc, file, key, cached)
                return cached
            }
            memory.remove(key)
        }
        val thumbnailFolder = folder(pc, file.path.substringBeforeLast('/', ""))
        val cachedFile = File(thumbnailFolder, "$key.thumb")
        if (cachedFile.isFile) {
            // A read error, a decode failure or a bitmap that is too small all fall through to
            // deleting the file below.
            runCatching { cachedFile.readBytes() }.getOrNull()?.let { decode(it, edge) }?.let { bitmap ->
                if (isUsableResolution(bitmap, edge) || key in previewFallbacks) {
                    android.util.Log.i("SynchMedia", "THUMB_CACHE_HIT_ANDROID id=${key.take(12)}")
                    touch(cachedFile)
                    if (key !in previewFallbacks) memory.put(key, bitmap)
                    return bitmap
                }
            }
            cachedFile.delete()
        }
        return requests.withPermit {
            // Memory and disk are checked again once a permit is granted, and fetch runs only if
            // both miss.
            memory[key]?.let { cached ->
            if (key in previewFallbacks) {
                if (persist) persistBitmap(pc, file, key, cached)
                return cached
            }
            if (isUsableResolution(cached, edge)) {
                if (persist) persistBitmap(pc, file, key, cached)
                return cached
            }
            memory.remove(key)
        }
        val directory = folder(pc, file.path.substringBeforeLast('/', ""))
        if (persist) directory.mkdirs()
        val fileDestination = File(directory, "$key.thumb")
        val bytes = if (fileDestination.isFile) runCatching { fileDestination.readBytes() }.getOrNull() else null
        if (bytes != null) android.util.Log.i("SynchMedia", "THUMB_CACHE_HIT_ANDROID id=${key.take(12)}")
        val cachedBitmap = bytes?.let { decode(it, edge) }
        val bitmap: Bitmap = if (cachedBitmap != null && (isUsableResolution(cachedBitmap, edge) || key in previewFallbacks)) {
            // Unlike touch, a hit here always refreshes the timestamp.
            fileDestination.setLastModified(System.currentTimeMillis()); cachedBitmap
        } else {
            fileDestination.delete()
            val downloaded = fetch() ?: return null
            // Oversized responses are dropped without caching.
            if (downloaded.size > ThumbnailProfile.MAX_RESPONSE_BYTES) return null
            val decoded = decode(downloaded, edge) ?: return null
            // Throws if the coroutine was cancelled during the fetch, so nothing is written for a
            // cancelled load.
            currentCoroutineContext().ensureActive()
            if (isUsableResolution(decoded, edge)) {
                if (persist) {
                    val temporary = File.createTempFile(key, ".part", directory)
                    try {
                        temporary.writeBytes(downloaded); currentCoroutineContext().ensureActive()
                        // If the rename fails, the load continues only when the destination
                        // already exists. Otherwise check throws IllegalStateException, which the
                        // IOException handler below does not catch.
                        if (!temporary.renameTo(fileDestination)) {
                            temporary.delete()
                            check(fileDestination.exists()) { "Cache write failed" }
                        }
                        accountWrite(fileDestination.length())
                    } catch (_: IOException) {
                    } finally { temporary.delete() }
                }
                decoded
            } else {
                // The preview is decoded for an edge of at least 128. For edge 64, decode keeps
                // its longest side no larger than 256.
                val preview = fetchPreview?.invoke()?.let { decode(it, maxOf(edge, 128)) }
                // If the preview is missing or also too small, the undersized download is shown
                // instead. Either way the key is marked as a fallback.
                val selected = preview?.takeIf { isUsableResolution(it, edge) } ?: decoded
                previewFallbacks += key
                memory.put(key, selected)
                selected
            }
        }
            // Fallback bitmaps reach disk only through persistBitmap. The direct byte write above
            // handles usable downloads.
            if (persist && key in previewFallbacks) {
                persistBitmap(pc, file, key, bitmap)
            }
            if (isUsableResolution(bitmap, edge) && key !in previewFallbacks) memory.put(key, bitmap)
            bitmap
        }
    }

    private fun hasExifMarker(bytes: ByteArray): Boolean {
        // Scans at most the first 64 KiB for the four-byte marker. Buffers of four bytes or fewer
        // give an empty range and return false.
        val limit = minOf(bytes.size - 4, 64 * 1024)
        for (index in 0 until limit) {
            if (bytes[index] == 0x45.toByte() && bytes[index + 1] == 0x78.toByte() &&
                bytes[index + 2] == 0x69.toByte() && bytes[index + 3] == 0x66.toByte()
            ) {
                return true
            }
        }
        return false
    }

    private fun isUsableResolution(bitmap: Bitmap, requestedEdge: Int): Boolean =
        // Accept bitmaps whose longer side reaches three quarters of the requested edge.
        maxOf(bitmap.width, bitmap.height) >= requestedEdge * 3 / 4

    private fun decode(bytes: ByteArray, edge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val target = maxOf(edge, 1)
        var sample = 1
        // Doubles the sample size until the longest side is at most twice the target. For example,
        // 4000x3000 at edge 64 stops at 32, since 4000/32 = 125 ≤ 128.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > target * 2) sample *= 2
        val options = BitmapFactory.Options().apply {
            // RGB_565 takes two bytes per pixel and drops alpha.
            inSampleSize = sample; inPreferredConfig = Bitmap.Config.RGB_565
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        // Skips EXIF parsing when the marker is absent. A parse failure below is read as normal
        // orientation.
        if (!hasExifMarker(bytes)) return bitmap
        val orientation = runCatching { ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        return PhotoOrientation.apply(bitmap, orientation)
    }

    fun pruneFolder(pc: String, path: String, files: List<PcFile>) {
        // Clears fallback marks for the listed files at both edges and evicts their bitmaps, so
        // their next load fetches again.
        files.asSequence().filterNot { it.directory }.forEach { stale ->
            listOf(key(pc, stale, EDGE), key(pc, stale, 256)).forEach { staleKey ->
                if (previewFallbacks.remove(staleKey)) memory.remove(staleKey)
            }
        }
        val directory = folder(pc, path)
        if (!directory.isDirectory) return
        // Any .thumb whose name is not a listed file's key at edge 64 or 256 is treated as stale,
        // including thumbnails at other edges.
        val expected = files.asSequence().filterNot { it.directory }.flatMap {
            sequenceOf(key(pc, it, EDGE) + ".thumb", key(pc, it, 256) + ".thumb")
        }.toSet()
        directory.listFiles()?.filter { it.extension == "thumb" && it.name !in expected }?.forEach {
            val staleKey = it.name.removeSuffix(".thumb")
            it.delete(); memory.remove(staleKey)
        }
        // trimGlobal counts the disk from scratch, which also brings these deletions into
        // diskBytes.
        trimFolder(directory); synchronized(diskLock) { trimGlobal() }
    }

    private fun trimFolder(directory: File) {
        // Sorts newest first and deletes everything after the first MAX_PER_FOLDER files, evicting
        // their memory entries too.
        directory.listFiles()?.filter { it.extension == "thumb" }?.sortedByDescending { it.lastModified() }
            ?.drop(MAX_PER_FOLDER)?.forEach { it.delete(); memory.remove(it.name.removeSuffix(".thumb")) }
    }

    private fun trimGlobal() {
        // Oldest files come first, so eviction follows the last-read order kept up by touch.
        val files = root.walkTopDown().filter { it.isFile && it.extension == "thumb" }.toList()
            .sortedBy { it.lastModified() }
        var total = files.sumOf { it.length() }
        // The 1 MiB floor stops a zero or tiny limit from emptying the cache completely. With a
        // 512 MiB limit and 520 MiB on disk, the oldest files go until at most 512 MiB remain.
        val target = maxCacheBytes.coerceAtLeast(1L * 1024 * 1024)
        for (file in files) {
            if (total <= target) break
            total -= file.length(); file.delete(); memory.remove(file.name.removeSuffix(".thumb"))
        }
        // Both callers hold diskLock, so the recount replaces the running total safely under the
        // lock.
        diskBytes = total
    }
}
