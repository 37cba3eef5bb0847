/*
 * Produces a SHA-256 hex fingerprint of a file region by handing ChunkSample.digest a reader over
 * a FileChannel. The file variant opens the file read-only and checks its length before reading,
 * then its length and modification time after, so a file changed mid-read throws instead of
 * returning a digest.
 */
package com.calnevan.shared

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest

object ChunkFingerprint {
    fun channel(
        channel: FileChannel,
        size: Long,
        start: Long = 0,
        check: () -> Unit = {},
    ): String {
        // The last clause keeps start + size from overflowing Long.
        require(size >= 0 && start >= 0 && start <= Long.MAX_VALUE - size)
        // The channel must hold the whole region, else IllegalStateException.
        check(channel.size() >= start + size)
        val digest = MessageDigest.getInstance("SHA-256")
        return ChunkSample.digest(
            size = size,
            readAt = { offset, buffer, length ->
                channel.position(start + offset)
                val target = ByteBuffer.wrap(buffer, 0, length)
                while (target.hasRemaining()) {
                    // The caller's check runs before each read, so it can stop a long read only by
                    // throwing.
                    check()
                    // A read returning 0 or -1 means the file shrank or failed.
                    check(channel.read(target) > 0) { "File changed or unreadable" }
                }
            },
            update = { bytes, count -> digest.update(bytes, 0, count) },
            finish = { digest.digest().joinToString("") { "%02x".format(it) } },
            check = check,
        )
    }

    fun file(file: File, size: Long, check: () -> Unit = {}): String {
        val modified = file.lastModified()
        check(file.isFile && file.length() == size)
        val result = RandomAccessFile(file, "r").use { channel(it.channel, size, check = check) }
        check()
        // Reject the result if the file was modified while it was being read
        check(file.isFile && file.length() == size && file.lastModified() == modified) {
            "File changed during comparison"
        }
        return result
    }
}
