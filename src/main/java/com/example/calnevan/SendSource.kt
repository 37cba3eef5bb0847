/*
 * One item to send; duplicate is the only mutable field.
 */
package com.example.calnevan

import android.net.Uri

data class SendSource(
    val uri: Uri,
    val parent: String,
    val name: String,
    val size: Long,
    var duplicate: Boolean,
    val candidate: PcFile?
)
