/*
 * Builds a sample digest by feeding a fixed tag and the size first, then the ranges chosen by
 * ranges, read in pieces of at most CHUNK bytes through caller-supplied read, update and finish
 * functions.
 */
package com.calnevan.shared

object ChunkSample {
    const val CHUNK = 64 * 1024
    const val FULL_LIMIT = CHUNK.toLong() * 3
    data class Range(val offset: Long, val length: Int)
    // Small files are read whole; larger ones are sampled at head, middle and tail
    fun ranges(size: Long): List<Range> {
        require(size >= 0)
        /**
         * For example, size 204800 exceeds 196608, which gives ranges at 0, 69632 and 139264, each
         * 65536 bytes long.
         */
        return if (size <= FULL_LIMIT) listOf(Range(0, size.toInt()))
        else listOf(Range(0, CHUNK), Range((size - CHUNK) / 2, CHUNK), Range(size - CHUNK, CHUNK))
    }
    fun digest(size: Long, readAt: (Long, ByteArray, Int) -> Unit, update: (ByteArray, Int) -> Unit,
        finish: () -> String, check: () -> Unit = {},
    ): String {
        check()
        val tag = "SynchMyFiles-sample-v1".encodeToByteArray()
        update(tag, tag.size)
        // Total size as 8 big-endian bytes
        update(ByteArray(8) { (size ushr (56 - it * 8)).toByte() }, 8)
        val buffer = ByteArray(CHUNK)
        for (range in ranges(size)) {
            var offset = range.offset; var remaining = range.length
            while (remaining > 0) {
                check()
                // A whole-file range can reach 3 × CHUNK, so size 150000 is read as 65536, 65536,
                // then 18928.
                val length = minOf(CHUNK, remaining)
                readAt(offset, buffer, length)
                update(buffer, length)
                offset += length; remaining -= length
            }
        }
        check()
        return finish()
    }
}
