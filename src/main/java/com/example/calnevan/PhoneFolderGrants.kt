/*
 * Validates phone-side paths. readablePhoneShareDirectory resolves an absolute path under
 * phoneRoot to a readable directory whose components are all real directories, reached without
 * symlinks. phonePathParts checks a relative path string and splits it into components.
 * phoneFileMime maps a file name's extension to a MIME type. Invalid input fails through require
 * or check rather than returning null.
 */
package com.example.calnevan

import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

internal fun readablePhoneShareDirectory(path: String): File {
    val rawRoot = File(phoneRoot()).absoluteFile
    val root = rawRoot.canonicalFile
    val requested = File(path).absoluteFile
    // A path under the raw root is measured against the raw root, and any other path against the
    // canonical root. For example, if the raw root /link resolves to /real, then /link/a strips to
    // "a", and the walk starts from /real.
    val canonicalRoot = if (
        requested.absolutePath == rawRoot.absolutePath ||
        requested.absolutePath.startsWith("${rawRoot.absolutePath}/")
    ) {
        rawRoot
    } else {
        root
    }
    require(requested.absolutePath == canonicalRoot.absolutePath ||
        requested.absolutePath.startsWith("${canonicalRoot.absolutePath}/"))
    // Walk from the canonical root so that no path component may be a symlink.
    var current = root
    for (part in requested.absolutePath.removePrefix(canonicalRoot.absolutePath).trimStart('/')
        .split('/').filter(String::isNotEmpty)) {
        require(part !in listOf(".", ".."))
        current = File(current, part)
        // A component whose canonical path differs from its absolute path is a symlink, so it is
        // rejected.
        check(current.canonicalPath == current.absolutePath && current.isDirectory)
    }
    // A non-null listFiles result shows that the directory can actually be listed.
    check(current.isDirectory && current.canRead() && current.listFiles() != null)
    return current
}

internal fun phonePathParts(path: String): List<String> {
    if (path.isEmpty()) return emptyList()
    // An empty string means the share root and gives no parts. Any other path must be relative,
    // use only forward slashes and be at most 2048 characters long.
    require(path.length <= 2048 && !path.startsWith('/') && !path.contains('\\'))
    val parts = path.split('/')
    // At most 64 parts are allowed. Each must be non-blank, not "." or "..", at most 255
    // characters and free of colons, so "a//b" fails on its empty part.
    require(parts.size <= 64 && parts.all { it.isNotBlank() && it !in listOf(".", "..") && it.length <= 255 && ':' !in it })
    return parts
}

/**
 * The extension is the text after the last dot, lowercased, so "Photo.JPG" looks up "jpg". A name
 * with no dot or an unknown extension gives application/octet-stream.
 */
internal fun phoneFileMime(name: String) = MimeTypeMap.getSingleton()
    .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
    ?: "application/octet-stream"
