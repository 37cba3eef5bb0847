/*
 * Describes one document entry, treated as a directory only for the provider's directory MIME
 * type.
 */
package com.example.calnevan

import android.net.Uri
import android.provider.DocumentsContract

data class PhoneFile(val uri: Uri, val name: String, val size: Long,
                     val modified: Long, val mime: String) {
    val directory get() = mime == DocumentsContract.Document.MIME_TYPE_DIR
}
