/*
 * Builds the smaller list-row thumbnail from a local file, with no remote path. PDFs have page one
 * drawn on a white 120x160 bitmap. jpg, jpeg, png, webp, gif and bmp files are decoded with
 * subsampling to at most 256 px per side, and heic is not in this set. Anything else, an empty PDF
 * or any exception gives null.
 */
package com.example.calnevan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.managerRowThumbnail(fileName: String, localPath: String): Bitmap? {
        return runCatching {
    if (fileName.endsWith(".pdf", true))
                ParcelFileDescriptor.open(File(localPath), ParcelFileDescriptor.MODE_READ_ONLY).use { parcelDescriptor ->
                    PdfRenderer(parcelDescriptor).use { renderer -> if (renderer.pageCount == 0) null else renderer.openPage(0).use { pdfPage ->
                        Bitmap.createBitmap(
                            120,
                            160,
                            Bitmap.Config.ARGB_8888
                        )
                            .also { bitmap ->
                            bitmap.eraseColor(android.graphics.Color.WHITE)
                            pdfPage.render(
                                bitmap,
                                null,
                                null,
                                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                            ) }
                    } }
                }
            else
                if (fileName.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp"))
                    BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                        // Bounds-only decode fills outWidth and outHeight without allocating
                        // pixels.
                        BitmapFactory.decodeFile(localPath, this)
                        inSampleSize = 1
                        // Halve the resolution until the image fits the row preview size
                        while (outWidth / inSampleSize > 256 || outHeight / inSampleSize > 256)
                            // Worked example: 1000x800 steps 1, 2, 4, and stops at 4 because 250
                            // and 200 are both within 256.
                            inSampleSize *= 2
                        // Must be cleared, or the decode in let would return no bitmap.
                        inJustDecodeBounds = false
                    }.let { BitmapFactory.decodeFile(localPath, it) }
                else null
        }.getOrNull()
}
