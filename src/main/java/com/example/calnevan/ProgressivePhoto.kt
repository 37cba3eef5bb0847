/*
 * Shows a downloaded photo full-screen with pinch-zoom and pan, layering thumbnail, preview and
 * original so each sharper layer covers the previous one. A single zoom and offset pair drives the
 * transform of every layer. The original is requested only once the zoomed preview would show
 * fewer pixels than the screen needs, and it appears only after gestures have been still for 100
 * ms. When its first frame is ready it fades in over the preview. The session object carries
 * shared flags (originalRequested and the error flags) that this UI both reads and sets.
 */
package com.example.calnevan

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

@Composable
fun ProgressivePhotoDialog(photo: ProgressivePhotoSession, onClose: () -> Unit) {
    val context = LocalContext.current
    var zoom by remember(photo) { mutableStateOf(1f) }
    var offset by remember(photo) { mutableStateOf(Offset.Zero) }
    var interacting by remember(photo) { mutableStateOf(false) }
    var settled by remember(photo) { mutableStateOf(false) }
    var previewPixels by remember(photo) { mutableStateOf(0f) }
    var imageAspect by remember(photo) { mutableStateOf(1f) }
    var viewWidth by remember(photo) { mutableStateOf(1f) }
    var viewHeight by remember(photo) { mutableStateOf(1f) }
    var originalShown by remember(photo) { mutableStateOf(false) }
    var originalFrameReady by remember(photo) { mutableStateOf(false) }
    var opacity by remember(photo) { mutableStateOf(0f) }
    // Longest side, in screen pixels, of the image fitted inside the view. Example: a 1080x1920
    // view and aspect 1.5 give max(min(1080, 2880), min(1920, 720)) = 1080. For aspect 0.75 the
    // result is 1440.
    val viewportPixels = max(min(viewWidth, viewHeight * imageAspect), min(viewHeight, viewWidth / imageAspect))
    // The original is worth loading once the zoomed view shows more pixels than the preview has.
    val interest = photo.originalRequested || (
        previewPixels > 0f && zoom * viewportPixels > previewPixels * 1.05f
        )
    // Each change of key restarts the effect and cancels any pending delay. settled therefore
    // becomes true only after 100 ms with no gesture and no transform change.
    LaunchedEffect(interacting, zoom, offset) {
        settled = false
        if (!interacting) {
            delay(100L)
            settled = true
        }
    }
    var decoded by remember(photo) { mutableStateOf(false) }
    // After the preview decodes, two frame callbacks pass before photo.displayed is completed and
    // the time since photo.started is logged.
    LaunchedEffect(decoded) {
        if (decoded) {
            withFrameNanos {}
            withFrameNanos {}
            photo.displayed.complete(Unit)
            Log.i("SynchMedia", "PREVIEW_UI_FRAME id=${photo.id} elapsedMs=${SystemClock.elapsedRealtime() - photo.started}")
        }
    }
    LaunchedEffect(interest) { if (interest) photo.originalRequested = true }
    // originalShown is only ever set to true. Once the original view is added, it stays in place
    // for this photo.
    LaunchedEffect(photo.original, interest, settled, interacting) {
        if (settled && photo.original != null && interest && !interacting) originalShown = true
    }
    // Raises opacity by 0.125 every 16 ms, taking eight steps and about 128 ms. A new gesture
    // restarts the effect and halts the loop. The fade then resumes from the current opacity once
    // the view settles again.
    LaunchedEffect(originalFrameReady, settled, interacting) {
        if (originalFrameReady && settled && !interacting) {
            while (opacity < 1f) {
                delay(16L)
                opacity = (opacity + 0.125f).coerceAtMost(1f)
            }
        }
    }
    // usePlatformDefaultWidth = false lets the black surface fill the whole window width instead
    // of the default dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(photo.file.name, color = Color.White, maxLines = 1, modifier = Modifier.weight(1f).padding(12.dp))
                TextButton(onClick = onClose) { Text(stringResource(R.string.close)) }
            }
            Box(
                Modifier.weight(1f)
                    .fillMaxWidth()
                    .testTag("photo-surface")
                    .onSizeChanged { viewWidth = it.width.coerceAtLeast(1).toFloat(); viewHeight = it.height.coerceAtLeast(1).toFloat() }
                    .pointerInput(photo) {
                        // A gesture begins on any first touch, even one already consumed. Zoom
                        // multiplies and pan adds on every event until no pointer is pressed, and
                        // interacting stays true throughout.
                        awaitEachGesture {
                            awaitFirstDown(requireUnconsumed = false)
                            interacting = true
                            do {
                                val event = awaitPointerEvent()
                                zoom *= event.calculateZoom()
                                offset += event.calculatePan()
                            } while (event.changes.any { it.pressed })
                            interacting = false
                        }
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // The thumbnail and the preview share this transform. In the Box, later children
                // draw above earlier ones, so the preview covers the thumbnail.
                val applyTransform = Modifier.fillMaxSize().graphicsLayer { scaleX = zoom; scaleY = zoom; translationX = offset.x; translationY = offset.y }
                photo.thumbnail?.let {
                    Image(bitmap = it.asImageBitmap(), contentDescription = null, modifier = applyTransform, contentScale = ContentScale.Fit)
                }
                // Memory and disk caching are off for the preview request. previewPixels keeps the
                // largest side seen so far. For example, a 1600x1200 result gives 1600 and an
                // imageAspect of about 1.333.
                if (photo.preview != null) AsyncImage(
                    model = ImageRequest.Builder(context).data(photo.preview).diskCachePolicy(CachePolicy.DISABLED).memoryCachePolicy(CachePolicy.DISABLED).build(),
                    contentDescription = null,
                    modifier = applyTransform,
                    onSuccess = {
                        decoded = true
                        val w = it.result.image.width.toFloat(); val h = it.result.image.height.toFloat()
                        previewPixels = maxOf(previewPixels, w, h); imageAspect = w / h
                    },
                    onError = { photo.previewError = true },
                    contentScale = ContentScale.Fit
                )
                // The original decodes in a SubsamplingScaleImageView that starts at alpha 0, so
                // it stays invisible until the fade. The factory runs once. The update block
                // copies the current zoom and offset onto the view, keeping it aligned with the
                // layers beneath.
                if (originalShown) photo.original?.let { original ->
                    AndroidView(
                        factory = { viewContext ->
                            SubsamplingScaleImageView(viewContext).apply {
                                setOnImageEventListener(object : SubsamplingScaleImageView.DefaultOnImageEventListener() {
                                    override fun onImageLoaded() {
                                        // Logs the first-frame time only once, even if the view
                                        // reports loaded again.
                                        if (!originalFrameReady) { originalFrameReady = true; Log.i("SynchMedia", "ORIGINAL_FIRST_FRAME id=${photo.id} elapsedMs=${SystemClock.elapsedRealtime()-photo.started}") }
                                    }
                                    override fun onImageLoadError(error: Exception) { photo.originalDecodeError = true }
                                })
                                setImage(ImageSource.uri(Uri.fromFile(original)))
                            }
                        },
                        modifier = Modifier.fillMaxSize().graphicsLayer { alpha = opacity },
                        update = { view ->
                            view.scaleX = zoom; view.scaleY = zoom
                            view.translationX = offset.x; view.translationY = offset.y
                        }
                    )
                }
                // The spinner shows only while neither thumbnail nor preview exists and the
                // preview has not failed.
                if (photo.preview == null && photo.thumbnail == null && !photo.previewError) CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The caption switches only at exactly 1f, which the coerceAtMost in the fade
                // guarantees at the end.
                Text(appText(if (opacity == 1f) "Qualità originale" else "Anteprima · Pizzica per ingrandire", if (opacity == 1f) "Original quality" else "Preview · Pinch to zoom"), color = Color.White, modifier = Modifier.weight(1f))
            }
            // Download percentage, clamped to 0..100. For example, 3,000,000 of 12,000,000 bytes
            // shows 25. A file size of zero shows 0 and avoids dividing by zero.
            if (photo.originalRequested && photo.original == null && photo.downloading) Text("${if (photo.file.size > 0) (photo.bytes * 100 / photo.file.size).coerceIn(0, 100) else 0}%", color = Color.White, modifier = Modifier.padding(8.dp))
            if (photo.previewError) Text(appText("Preview non disponibile. Riprova ad aprire la foto.", "Preview unavailable. Try opening the photo again."), color = Color.White, modifier = Modifier.padding(8.dp))
            if (photo.originalDecodeError) Text(appText("Questo formato richiede un’app compatibile per vedere l’originale. La preview resta disponibile.", "Viewing the original format requires a compatible app. The preview remains available."), color = Color.White, modifier = Modifier.padding(8.dp))
            // An original error is reported only after the original has been requested, so it
            // never shows while the user views just the preview.
            if (photo.originalRequested && photo.originalError) Text(appText("Originale non disponibile. Controlla spazio, connessione e permessi.", "Original unavailable. Check storage, connection and permissions."), color = Color.White, modifier = Modifier.padding(8.dp))
        }
    }
}
