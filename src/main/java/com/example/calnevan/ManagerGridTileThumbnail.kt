/*
 * Builds the thumbnail for one grid tile, choosing the source by file type in a fixed order. If
 * the PC grid is on, a loader is given and it supports the name, the remote loader handles it.
 * Otherwise PDFs have page one drawn on a white 160x200 bitmap, and common image extensions are
 * decoded with power-of-two subsampling to at most 320 px per side. Unsupported types, empty PDFs
 * and any exception all give null.
 */
package com.example.calnevan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.managerGridTileThumbnail(
    usesPcGrid: Boolean,
    fileName: String,
    thumbnailLoader: RemoteThumbnailLoader?,
    localPath: String,
    fileSize: Long,
    lastModified: Long
): Bitmap? {
        // runCatching with getOrNull turns any failure, such as a missing file or a corrupt PDF,
        // into a null result.
        return runCatching {
    val extension = fileName.substringAfterLast('.').lowercase()
            if (usesPcGrid && RemoteThumbnailLoader.supported(fileName) && thumbnailLoader != null)
                thumbnailLoader.load(
                    "phone-local",
                    PcFile(fileName, localPath, false, fileSize, lastModified),
                    256,
                    {
                        // Fallback passed to the loader; it asks PhotoOrientation for a 256 px
                        // thumbnail of the same local path.
                        PhotoOrientation.localThumbnail(localPath, 256) },
                    persist = false
                )
            else if (fileName.endsWith(".pdf", true))
                // Both use blocks close the renderer and the descriptor even when rendering
                // throws.
                ParcelFileDescriptor.open(File(localPath), ParcelFileDescriptor.MODE_READ_ONLY).use { parcelDescriptor ->
                    PdfRenderer(parcelDescriptor).use { renderer -> if (renderer.pageCount == 0) null else renderer.openPage(0).use { pdfPage ->
                        Bitmap.createBitmap(
                            160,
                            200,
                            Bitmap.Config.ARGB_8888
                        ).also { bitmap ->
                            bitmap.eraseColor(android.graphics.Color.WHITE)
                            // With no clip or transform, the page is mapped onto the whole bitmap,
                            // so it covers the white fill.
                            pdfPage.render(
                                bitmap,
                                null,
                                null,
                                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                            )
                        }
                    } }
                }
            else if (extension in setOf("jpg", "jpeg", "heic", "png", "webp", "gif", "bmp")) BitmapFactory.Options().apply { inJustDecodeBounds = true }.also {
                // Worked example: a 4000x3000 image doubles to inSampleSize 16, since 4000/16 =
                // 250 and 3000/16 = 187 both fit.
                BitmapFactory.decodeFile(localPath, it); it.inSampleSize = 1
                // Halve the resolution until the image fits the tile size
                while (it.outWidth / it.inSampleSize > 320 ||
                    it.outHeight / it.inSampleSize > 320
                ) it.inSampleSize *= 2
                // The second decode, with bounds mode off, returns the subsampled pixels.
                it.inJustDecodeBounds = false }.let { BitmapFactory.decodeFile(localPath, it) }
            else null
        }.getOrNull()
}
