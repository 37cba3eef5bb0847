/*
 * Forwards each Boolean it receives, unchanged, to the view model's changeRememberDevice.
 */
package com.example.calnevan

internal class ChangeRememberDevice(private val viewModel: ConnectionViewModel) : (Boolean) -> Unit {
    override fun invoke(rememberDevice: Boolean) = viewModel.changeRememberDevice(rememberDevice)
}
