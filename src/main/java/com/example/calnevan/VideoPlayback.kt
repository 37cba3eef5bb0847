/*
 * Shows a full-screen dialog that plays the request's video through a per-request ExoPlayer,
 * starting from the cached file when there is one and otherwise streaming the URI. Player errors
 * and a buffering watchdog feed a shared VideoPlaybackState. A recoverable streaming failure or
 * timeout switches to a single full download, then resumes locally at the saved position. The
 * `local`, `downloading` and `foreground` flags are shared by the listener, the lifecycle observer
 * and both coroutines, and the UI chooses its spinner, progress bar or error text from `state`.
 */
package com.example.calnevan

import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun VideoPlaybackDialog(request: VideoPlaybackRequest, onClose: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on request, so a new request resets the state, byte count and error flag along with
    // the player.
    var state by remember(request) { mutableStateOf(VideoPlaybackState.IDLE) }
    var received by remember(request) { mutableStateOf(0L) }
    var formatError by remember(request) { mutableStateOf(false) }
    // The default data source wraps request.source when it is non-null and otherwise a plain
    // DefaultDataSource.Factory.
    val player = remember(request) { ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, request.source ?: DefaultDataSource.Factory(context)))).build() }
    // onDispose releases the player, so a new player or lifecycle tears down this setup before a
    // new one runs.
    DisposableEffect(player, lifecycle) {
        // SupervisorJob keeps a failed child, such as the download, from cancelling the watchdog
        // or sibling progress updates.
        val controller = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val policy = VideoFallbackPolicy(request.bufferingTimeoutMs)
        // With no download function there is no fallback path, so the code treats the source as
        // local and a timeout fails directly.
        var local = request.cached != null || request.download == null
        var foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        var resumeAfterForeground = false
        var downloading = false
        fun play(source: Uri) { player.setMediaItem(MediaItem.fromUri(source)); player.prepare(); player.playWhenReady = true }
        // ERROR is sticky: the listener and the watchdog both skip their work once it is set.
        fun fail(format: Boolean) { formatError = format; state = VideoPlaybackState.ERROR; player.stop() }
        // Switches from streaming to a full download (once per policy) and resumes locally at the same position.
        fun fallback() {
            // Guards against a second fallback while one download is in flight.
            if (downloading) return
            if (!local && request.download != null && policy.claim()) {
                // Position and play intent are captured before stop() so local playback can resume
                // where streaming left off.
                val position = player.currentPosition
                val shouldPlay = player.playWhenReady
                player.stop(); downloading = true; state = VideoPlaybackState.FALLBACK_DOWNLOADING
                controller.launch {
                    try {
                        var lastProgress = 0L
                        // Progress is throttled to one update per 100 ms, plus the final count
                        // equal to size. For example, callbacks 40 ms apart publish only every
                        // third count. The update is posted to the controller scope so `received`
                        // changes on the main dispatcher.
                        val file = request.download.invoke { count -> val now = SystemClock.elapsedRealtime(); if (now - lastProgress >= 100 || count == request.size) { lastProgress = now; controller.launch { received = count } } }
                        // A file whose length differs from request.size fails check() and lands in
                        // the generic catch as a non-format error.
                        ensureActive(); check(file.isFile && file.length() == request.size); local = true; downloading = false
                        // Playback resumes only if it was playing before and the app is still in
                        // the foreground.
                        play(Uri.fromFile(file)); player.seekTo(position); player.playWhenReady = shouldPlay && foreground
                        state = VideoPlaybackState.LOCAL_PLAYING
                    } catch (e: CancellationException) { if (isActive) { downloading = false; onClose() } else throw e
                    } catch (e: Exception) { downloading = false; fail(false) }
                }
            } else fail(false)
        }
        val listener = object : Player.Listener {
            // Player IDLE leaves the state unchanged. While downloading, player events are ignored
            // because stop() was called on purpose.
            override fun onPlaybackStateChanged(value: Int) { if (!downloading && state != VideoPlaybackState.ERROR) state = when (value) { Player.STATE_BUFFERING -> if (local) VideoPlaybackState.LOCAL_PLAYING else VideoPlaybackState.STREAM_BUFFERING; Player.STATE_READY, Player.STATE_ENDED -> if (local) VideoPlaybackState.LOCAL_PLAYING else VideoPlaybackState.STREAM_PLAYING; else -> state } }
            // A recoverable error on a stream falls back, and a recoverable error on a local
            // source shows the generic message. Only unrecoverable codes set formatError.
            override fun onPlayerError(error: PlaybackException) { val recoverable = VideoFallbackPolicy.recoverable(error.errorCode); if (!local && recoverable) fallback() else fail(!recoverable) }
        }
        player.addListener(listener)
        // ON_STOP records whether playback was requested so that ON_START resumes only what the
        // user had playing.
        val observer = LifecycleEventObserver { _, value -> if (value == Lifecycle.Event.ON_STOP) { foreground = false; resumeAfterForeground = player.playWhenReady; player.pause() }; if (value == Lifecycle.Event.ON_START) { foreground = true; if (resumeAfterForeground) player.play() } }
        lifecycle.addObserver(observer)
        state = if (local) VideoPlaybackState.LOCAL_PLAYING else VideoPlaybackState.STREAM_CONNECTING
        // A cached file takes priority over the remote URI.
        play(request.cached?.let(Uri::fromFile) ?: request.uri)
        // Buffering watchdog: on timeout, a local source fails and a stream falls back to downloading.
        controller.launch { while (isActive) { delay(250); if (!downloading && state != VideoPlaybackState.ERROR && policy.timedOut(SystemClock.elapsedRealtime(), player.playbackState == Player.STATE_BUFFERING, player.playWhenReady, foreground)) { if (local) fail(false) else fallback() } } }
        // The download is cancelled before the scope so the fallback coroutine sees its own scope
        // inactive and rethrows instead of calling onClose.
        onDispose { if (downloading) request.cancel(); controller.cancel(); lifecycle.removeObserver(observer); player.removeListener(listener); player.release() }
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black).padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(request.name, Modifier.weight(1f), color = Color.White, maxLines = 1); TextButton(onClick = onClose) { Text("Close") } }
            // update rebinds the view to the current player after a request change recreates it.
            AndroidView(factory = { ctx -> PlayerView(ctx).apply { setPlayer(player); setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING) } }, modifier = Modifier.weight(1f).fillMaxWidth(), update = { it.player = player })
            if (state == VideoPlaybackState.STREAM_CONNECTING || state == VideoPlaybackState.STREAM_BUFFERING) { CircularProgressIndicator(); Text(appText("Caricamento video…", "Buffering video…"), color = Color.White) }
            // Example: 30 of 120 bytes gives a fraction of 0.25, shown as 25%. A size of 0 or less
            // shows an indeterminate spinner instead of dividing by zero.
            if (state == VideoPlaybackState.FALLBACK_DOWNLOADING) { Text(appText("Streaming non disponibile. Download del video…", "Streaming unavailable. Downloading video…"), color = Color.White); if (request.size > 0) { val fraction = (received.toDouble() / request.size).coerceIn(0.0, 1.0); LinearProgressIndicator(progress = fraction.toFloat(), modifier = Modifier.fillMaxWidth()); Text("${(fraction * 100).toInt()}%", color = Color.White) } else CircularProgressIndicator(); TextButton(onClick = onClose) { Text(appText("Annulla download", "Cancel download")) } }
            // formatError chooses between the codec message and the connection, storage and
            // permissions message.
            if (state == VideoPlaybackState.ERROR) Text(if (formatError) appText("Formato video o codec non supportato sul telefono.", "Video format or codec not supported on this phone.") else appText("Impossibile riprodurre il video. Controlla connessione, spazio e autorizzazioni.", "Unable to play video. Check connection, storage and permissions."), color = Color.White)
        }
    }
}
