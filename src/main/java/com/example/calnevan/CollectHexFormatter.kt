/*
 * Formats one byte as two lowercase hex digits.
 */
package com.example.calnevan

private object CollectHexFormatter : (Byte) -> CharSequence {
    /**
     * Negative bytes print unsigned, so -1 gives ff.
     */
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
