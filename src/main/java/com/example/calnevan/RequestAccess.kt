package com.example.calnevan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Asks for what canBrowsePhone checks: the all-files access page from Android 11 (R), the two
 * storage permissions before it.
 */
internal fun requestAccess(
    context: Context,
    access: ManagedActivityResultLauncher<Intent, ActivityResult>,
    legacyAccess: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        access.launch(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}")))
    } else {
        legacyAccess.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }
}

/** Phone file access and the two launchers that ask for it. */
internal class PhoneAccess(
    val allowed: MutableState<Boolean>,
    val access: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val legacyAccess: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
)

/**
 * allowed is checked again after each request and on every resume, since access can be granted or
 * revoked in the system settings meanwhile.
 */
@Composable
internal fun rememberPhoneAccess(context: Context): PhoneAccess {
    val allowed = remember { mutableStateOf(canBrowsePhone(context)) }
    val access = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        allowed.value = canBrowsePhone(context)
    }
    val legacyAccess = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        allowed.value = canBrowsePhone(context)
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = AllowedOnResumeObserver(context, allowed)
        lifecycle.addObserver(observer)
        ObserverDisposable(lifecycle, observer)
    }
    return PhoneAccess(allowed, access, legacyAccess)
}
