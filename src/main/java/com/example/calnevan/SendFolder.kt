/*
 * Value-equal record of a folder's parent, path, name and existing flag.
 */
package com.example.calnevan

data class SendFolder(
    val parent: String,
    val path: String,
    val name: String,
    val existing: Boolean
)
