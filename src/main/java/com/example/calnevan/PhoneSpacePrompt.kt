package com.example.calnevan

import kotlinx.coroutines.CompletableDeferred

/**
 * Not enough space for a phone transfer. available is -1 when it cannot be measured; only a prompt
 * with canForce may be accepted.
 */
class PhoneSpacePrompt(needed: Long,
                       val available: Long,
                       val temporary: Long,
                       val canForce: Boolean) {
    val size = needed

    /**
     * The dialog completes this once; only the first completion counts.
     */
    val answer = CompletableDeferred<Boolean>()
}
