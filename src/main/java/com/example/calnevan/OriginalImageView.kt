package com.example.calnevan

import android.content.Context
import android.net.Uri
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import java.io.File

/** Shows an original image file at full quality with pinch zoom, and reports when it is drawn or fails. */
class OriginalImageView(
    context: Context,
    file: File,
    onLoaded: () -> Unit,
    onError: () -> Unit,
) : SubsamplingScaleImageView(context) {
    init {
        setOnImageEventListener(object : DefaultOnImageEventListener() {
            override fun onImageLoaded() = onLoaded()
            override fun onImageLoadError(error: Exception) = onError()
        })
        setImage(ImageSource.uri(Uri.fromFile(file)))
    }
}
