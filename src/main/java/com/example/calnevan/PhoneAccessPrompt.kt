/*
 * Holds a prompt id, pc string, root-read flag and read scope.
 */
package com.example.calnevan

data class PhoneAccessPrompt(val id: String, val pc: String, val rootRead: Boolean = false, val readScope: String = "root")
