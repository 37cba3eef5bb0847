/*
 * Passes the saved fingerprint to discoverRememberedPc and returns its nullable pair.
 */
package com.example.calnevan

internal suspend fun ConnectionViewModel.findRememberedPc(): Pair<String, Int>? {
    val fingerprint = saved.getString("fingerprint")
    return discoverRememberedPc(fingerprint)
}
