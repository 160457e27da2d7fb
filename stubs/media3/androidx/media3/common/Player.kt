// Stand-in for androidx.media3 (not served here): a plain player that decodes and draws nothing.
package androidx.media3.common

/** What to play: a URL and its MIME type. */
class MediaItem private constructor(val uri: String, val mimeType: String?) {
    class Builder {
        private var uri = ""
        private var mimeType: String? = null
        fun setUri(uri: String) = apply { this.uri = uri }
        fun setMimeType(mimeType: String) = apply { this.mimeType = mimeType }
        fun build() = MediaItem(uri, mimeType)
    }
}

object MimeTypes {
    const val APPLICATION_M3U8 = "application/x-mpegURL"
    const val VIDEO_MP4 = "video/mp4"
}

class PlaybackException(message: String, cause: Throwable? = null) : Exception(message, cause)

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(state: Int) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
    }

    companion object {
        const val STATE_ENDED = 4
    }
}
