package com.example.calnevan

import android.net.Uri

/**
 * A file saved on the phone. folderLabel names the folder for the user and folderUri opens it; a
 * file saved outside a known folder has neither.
 */
data class ReceivedPhoneFile(val name: String, val uri: Uri,
                             val folderLabel: String = "",
                             val folderUri: Uri? = null)
