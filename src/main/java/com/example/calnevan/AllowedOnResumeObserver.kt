/*
 * Recomputes a Compose boolean from canBrowsePhone whenever the observed owner reaches ON_RESUME,
 * so composables reading that state redraw with the fresh result.
 */
package com.example.calnevan

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class AllowedOnResumeObserver(
    private val context: Context,
    private val allowed: MutableState<Boolean>,
) : LifecycleEventObserver {

    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        // Every other lifecycle event leaves the value untouched.
        if (event == Lifecycle.Event.ON_RESUME) {
            allowed.value = canBrowsePhone(context)
        }
    }
}
