/*
 * Adapts the view model's disconnect call into a no-argument click callback.
 */
package com.example.calnevan

internal class ConnectionDisconnectAction(
    private val viewModel: ConnectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.disconnect()
    }
}
