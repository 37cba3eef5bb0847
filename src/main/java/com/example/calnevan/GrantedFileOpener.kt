package com.example.calnevan

import java.io.InputStream

private class GrantedFileOpener(
    private val workspace: GrantedPhoneFiles,
    private val path: String
) : () -> InputStream? {
    /**
     * Each call reopens the path from the workspace, and null is returned unchanged.
     */
    override fun invoke(): InputStream? = workspace.open(path)
}
