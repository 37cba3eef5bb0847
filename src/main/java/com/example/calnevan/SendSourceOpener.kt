/*
 * Reopens the source's URI via openSource on each call; the result may be null.
 */
package com.example.calnevan

import android.content.Context

import java.io.InputStream

private class SendSourceOpener(
    private val source: SendSource,
    private val context: Context
) : () -> InputStream? {
    override fun invoke(): InputStream? = openSource(context, source.uri)
}
