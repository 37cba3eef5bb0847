/*
 * Holds one named backup job: source, destination and a compression flag.
 */
package com.calnevan.shared

data class BackupPlan(val name: String, val source: String, val destination: String, val compressed: Boolean)
