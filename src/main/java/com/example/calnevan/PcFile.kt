package com.example.calnevan

// Represents one file/folder entry.
data class PcFile(
    val name: String,
    val path: String,
    val directory: Boolean,
    val size: Long,
    val modified: Long = 0L,
    val version: String = ""
)
