/*
 * Holds a collision count plus a one-shot Boolean answer to await.
 */
package com.example.calnevan

import kotlinx.coroutines.CompletableDeferred

class PhoneDiffPrompt(val count: Int,
                      val sameSize: Boolean = true) {
    val answer = CompletableDeferred<Boolean>()
}
