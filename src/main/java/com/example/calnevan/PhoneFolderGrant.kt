/*
 * Immutable record tying an id and fingerprint to a pc and destination; by default it is enabled
 * and not read-only.
 */
package com.example.calnevan

data class PhoneFolderGrant(val id: String, val fingerprint: String,
                            val pc: String, val destination: String, val label: String,
                            val enabled: Boolean = true,
                            val writeDestination: String = destination,  // Equals `destination` by default.
                            val readOnly: Boolean = false)
