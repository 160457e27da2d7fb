// Stand-in for androidx.media3 (not served here): a plain player that decodes and draws nothing.
// It fetches the media once, reads an HLS playlist's length from its #EXTINF lines, and moves its
// position with the main looper's clock while it plays.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import okhttp3.OkHttpClient
import okhttp3.Request

class ExoPlayer private constructor(private val sources: DefaultMediaSourceFactory?) : Player {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var sources: DefaultMediaSourceFactory? = null
        fun setMediaSourceFactory(f: DefaultMediaSourceFactory) = apply { sources = f }
        fun build() = ExoPlayer(sources)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private var item: MediaItem? = null
    private var durationMs = -1L        // unknown until an HLS playlist says
    private var baseMs = 0L             // position when playing last started or was set
    private var sinceMs = 0L            // uptime at that moment
    private var playing = false
    private var released = false

    val isPlaying: Boolean get() = playing

    val currentPosition: Long
        get() {
            val pos = if (playing) baseMs + SystemClock.uptimeMillis() - sinceMs else baseMs
            return if (durationMs >= 0) pos.coerceAtMost(durationMs) else pos
        }

    private val endCheck = Runnable { checkEnd() }

    fun addListener(listener: Player.Listener) { listeners += listener }

    fun setMediaItem(item: MediaItem, startMs: Long) {
        this.item = item
        durationMs = -1
        seekTo(startMs)
    }

    fun prepare() {
        val uri = item?.uri ?: return
        val factory = sources?.dataSourceFactory
        Thread {
            val result = runCatching {
                val req = Request.Builder().url(uri).apply {
                    factory?.userAgent?.let { header("User-Agent", it) }
                    factory?.requestProperties?.forEach { (k, v) -> header(k, v) }
                }.build()
                OkHttpClient().newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw PlaybackException("HTTP ${resp.code}")
                    resp.body?.string().orEmpty()
                }
            }
            handler.post {
                if (released) return@post
                // Only an HLS playlist yields a length here, so other media play on without ever
                // ending, whereas media3 ends them once their media runs out.
                result.fold({ text ->
                    if (text.startsWith("#EXTM3U")) { durationMs = playlistMs(text); scheduleEnd() }
                }, { e ->
                    setPlaying(false)
                    val err = e as? PlaybackException ?: PlaybackException(e.message ?: "fetch failed", e)
                    listeners.toList().forEach { it.onPlayerError(err) }
                })
            }
        }.start()
    }

    /** The sum of the playlist's #EXTINF durations, in ms. */
    private fun playlistMs(text: String): Long = text.lineSequence()
        .filter { it.startsWith("#EXTINF:") }
        .sumOf { it.removePrefix("#EXTINF:").substringBefore(',').trim().toDoubleOrNull() ?: 0.0 }
        .let { (it * 1000).toLong() }

    /**
     * Playing starts at once, even before prepare has fetched anything or with no item set,
     * whereas media3's isPlaying stays false until the player is prepared and ready.
     */
    fun play() = setPlaying(true)

    fun pause() = setPlaying(false)

    fun seekTo(ms: Long) {
        baseMs = ms; sinceMs = SystemClock.uptimeMillis()
        scheduleEnd()
    }

    private fun setPlaying(on: Boolean) {
        if (released || on == playing) return
        baseMs = currentPosition; sinceMs = SystemClock.uptimeMillis()
        playing = on
        scheduleEnd()
        listeners.toList().forEach { it.onIsPlayingChanged(on) }
    }

    private fun scheduleEnd() {
        handler.removeCallbacks(endCheck)
        if (playing && durationMs >= 0) handler.postDelayed(endCheck, (durationMs - currentPosition).coerceAtLeast(0))
    }

    private fun checkEnd() {
        if (released || !playing) return
        if (currentPosition < durationMs) return scheduleEnd()
        setPlaying(false)
        // Ended is the only playback state this stub reports, whereas media3 also reports
        // buffering, ready and idle.
        listeners.toList().forEach { it.onPlaybackStateChanged(Player.STATE_ENDED) }
    }

    fun release() {
        playing = false
        released = true
        handler.removeCallbacks(endCheck)
        listeners.clear()
    }
}
