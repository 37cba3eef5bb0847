/*
 * Response metadata plus body stream; closing it runs the release callback.
 */
package com.example.calnevan

import java.io.InputStream

class DownloadResponse(val code: Int, val hash: String, val size: Long, val offset: Long, val input: InputStream, private val release: () -> Unit) : AutoCloseable { override fun close() = release() }
