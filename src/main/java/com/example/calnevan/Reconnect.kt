/*
 * Forwards a no-argument callback to the view model's reconnect.
 */
package com.example.calnevan

private class Reconnect(private val viewModel: ConnectionViewModel) : () -> Unit {
    override fun invoke() = viewModel.reconnect()
}
