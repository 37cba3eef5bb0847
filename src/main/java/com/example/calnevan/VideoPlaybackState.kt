/*
 * Lists seven playback phases: idle, three streaming stages, fallback download, local play and
 * error.
 */
package com.example.calnevan

enum class VideoPlaybackState {
    IDLE,
    STREAM_CONNECTING,
    STREAM_BUFFERING,
    STREAM_PLAYING,
    FALLBACK_DOWNLOADING,
    LOCAL_PLAYING,
    ERROR,
}
