/*
 * Tells the pairing client how a phone offer ended, sending whatever string the shared reference
 * holds when the coroutine runs.
 */
package com.example.calnevan

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class FinishPhoneOfferCoroutine(
    private val connection: PairingClient,
    private val token: String,
    private val offer: PhoneOffer,
    private val result: Ref.ObjectRef<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures are swallowed, so this never throws.
        runCatching {
            connection.finishPhoneOffer(
                token,
                offer.id,
                result.element
            )
        }
    }
}
