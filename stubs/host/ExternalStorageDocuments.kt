// Stand-in for the system's external-storage documents provider (a host part), for runs and tests:
// documents "primary:<path>" over the sandbox's shared storage folder, as the system document
// picker hands them to the app.
package calnevan.host

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class ExternalStorageDocuments : DocumentsProvider() {
    private val root get() = Environment.getExternalStorageDirectory()
    private fun file(id: String) = File(root, id.removePrefix("primary:")).takeIf { it.exists() } ?: throw FileNotFoundException(id)
    private fun id(file: File) = "primary:" + file.relativeTo(root).invariantSeparatorsPath

    override fun onCreate() = true

    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID)).apply {
        newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:")
            .add(Root.COLUMN_AVAILABLE_BYTES, root.usableSpace)
    }

    override fun queryDocument(id: String, projection: Array<String>?): Cursor = rows(projection, listOf(file(id)))

    override fun queryChildDocuments(parent: String, projection: Array<String>?, sortOrder: String?): Cursor =
        rows(projection, file(parent).listFiles().orEmpty().toList())

    private fun rows(projection: Array<String>?, files: List<File>) = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
        for (file in files) newRow().add(Document.COLUMN_DOCUMENT_ID, id(file)).add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
            .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
            .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME or
                if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE)
    }

    override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))

    override fun createDocument(parent: String, mimeType: String, name: String): String {
        val file = File(file(parent), name)
        // An existing name throws here, while the system provider creates the document under a
        // unique name such as "name (1)".
        check(if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile()) { "$name exists" }
        return id(file)
    }

    override fun deleteDocument(id: String) {
        check(file(id).deleteRecursively())
    }

    override fun renameDocument(id: String, name: String): String {
        val file = file(id)
        val renamed = File(file.parentFile, name)
        check(!renamed.exists() && file.renameTo(renamed)) { "$name exists" }
        return id(renamed)
    }

    /** Documents inside a picked tree: the tree's folder itself and everything under it. */
    override fun isChildDocument(parent: String, id: String) =
        file(id).canonicalFile.startsWith(file(parent).canonicalFile)

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"

        /** Registers the provider with the sandbox, as the system has it. */
        fun install() {
            Robolectric.buildContentProvider(ExternalStorageDocuments::class.java).create(ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            })
        }
    }
}
