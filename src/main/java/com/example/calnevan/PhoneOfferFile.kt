package com.example.calnevan

/**
 * relative is the path below the offer's destinationPath; hash is the SHA-256 of the content as
 * lowercase hex, blank for folders.
 */
data class PhoneOfferFile(
    val id: String,
    val name: String,
    val relative: String,
    val directory: Boolean,
    val size: Long,
    val hash: String = ""
)
