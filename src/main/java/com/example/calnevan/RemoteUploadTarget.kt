package com.example.calnevan

import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * Where a file sent by the PC is written: exactly one of file and document is set.
 */
data class RemoteUploadTarget(val file: File?, val document: DocumentFile?, val grant: PhoneFolderGrant)
