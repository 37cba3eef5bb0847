package com.example.calnevan

/**
 * Screen keys. They are the plain strings that MainActivity and the SetScreen* actions write, so
 * both spellings name the same screen.
 */
internal object ConnectionModel {
    const val HOME = "home"
    const val FILES = "receive"
    const val SEND_PHONE = "send"
    const val BACKUP = "backup"
    const val WAIT = "monitor"
    const val RECEIVED = "received"
}
