/*
 * Renders one byte as zero-padded lowercase hex, so 10 gives 0a.
 */
package com.example.calnevan

private object HashHexFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
