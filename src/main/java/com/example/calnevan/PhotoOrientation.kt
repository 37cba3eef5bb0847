/*
 * Turns image files into small WebP thumbnails, upright according to their EXIF orientation. The
 * thumbnail path reads the bounds only, picks a power-of-two sample size and decodes at that size.
 * It then applies the orientation and compresses the result. apply recycles its input whenever it
 * returns a new bitmap, and localThumbnail recycles the oriented bitmap after compression.
 */
package com.example.calnevan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import com.calnevan.shared.ThumbnailProfile
import java.io.ByteArrayOutputStream

object PhotoOrientation {
    fun apply(bitmap: Bitmap, orientation: Int): Bitmap {
        val transform = Matrix()
        when (orientation) {
            // Returns the same instance, and nothing is recycled.
            ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_UNDEFINED -> return bitmap
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> transform.setRotate(180f)
            // A vertical flip is done as a 180-degree turn followed by a horizontal mirror.
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> { transform.setRotate(180f); transform.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSPOSE -> { transform.setRotate(90f); transform.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> transform.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { transform.setRotate(-90f); transform.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> transform.setRotate(-90f)
            else -> {}
        }
        val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, transform, true)
        // After this call the caller must use only the returned bitmap, because the input may have
        // been recycled.
        if (oriented != bitmap) bitmap.recycle()
        return oriented
    }

    fun localThumbnail(path: String, edge: Int): ByteArray? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        val width = options.outWidth
        val height = options.outHeight
        // Rejects files whose bounds cannot be read, and images over a billion pixels.
        if (width <= 0 || height <= 0 || width.toLong() * height > 1_000_000_000L) return null
        var sample = 1
        // For a 4000x3000 image and an edge of 256, the sample doubles to 8, giving roughly
        // 500x375, which is the first size at or under 512.
        while (maxOf(width, height) / sample > edge * 2) sample *= 2
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val oriented = apply(
            bitmap,
            runCatching { ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
                .getOrDefault(ExifInterface.ORIENTATION_NORMAL),
        )
        return try {
            ByteArrayOutputStream().use { output ->
                @Suppress("DEPRECATION")
                oriented.compress(Bitmap.CompressFormat.WEBP, ThumbnailProfile.GRID_QUALITY, output)
                output.toByteArray()
            }
        } finally {
            // Runs even if compression throws, so the bitmap is always released.
            oriented.recycle()
        }
    }
}
