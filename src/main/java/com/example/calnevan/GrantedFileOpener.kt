package com.example.calnevan

import java.io.InputStream

internal class GrantedFileOpener(
    private val workspace: GrantedPhoneFiles,
    private val path: String
) : () -> InputStream {
    /**
     * Each call reopens the path from the workspace.
     */
    override fun invoke(): InputStream = workspace.open(path)
}
