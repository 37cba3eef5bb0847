/*
 * Pairs with the client and sends this device's name as manufacturer and model joined by a space.
 */
package com.example.calnevan

import android.os.Build
import org.json.JSONObject

class PairRequest(
    private val connection: PairingClient
) {

    suspend operator fun invoke(): JSONObject {
        val name = Build.MANUFACTURER + " " + Build.MODEL
        return connection.pair(name)
    }
}
