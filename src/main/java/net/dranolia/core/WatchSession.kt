package net.dranolia.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * One playback session.
 *
 *  - beats are sent once `beatEvery` seconds of real playback have accumulated
 *  - idle bank: a 1 s heartbeat counts seconds without user activity, even paused;
 *    after IDLE_LIMIT seconds playback pauses and the user is asked to continue.
 *  - a refused beat -> pause + event.
 */
class WatchSession(
    context: Context,
    private val api: IuApi,
    private val scope: CoroutineScope,
    private val events: Events,
) {
    interface Events {
        fun onTrialCapReached() {}   // the server refused a beat
        fun onFinished() {}          // playback reached the end
        fun onPreviewEnded() {}
        fun onStillWatching() {}     // idle bank hit IDLE_LIMIT
        fun onSignedOut() {}         // the server reported a signed-out session
        fun onError(message: String) {}
    }

    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                DefaultHttpDataSource.Factory()
                    .setUserAgent("StreamApp-Android")
                    .setDefaultRequestProperties(mapOf("Referer" to "https://videos.example/"))
            )
        )
        .build()

    private var info: PlayInfo? = null
    private val handler = Handler(Looper.getMainLooper())
    private var playedMs = 0L           // played time not yet reported
    private var idle = 0                // consecutive idle seconds
    private var lastPosMs = -1L
    private var stopped = false

    // Own scope so the final beat on release outlives the caller's scope
    private val ownScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Counted in ticks of one second, so 7200 is two hours.
     */
    companion object { const val IDLE_LIMIT = 7200 }

    private val tick = object : Runnable {
        override fun run() {
            if (stopped) return
            // Counts every tick, paused or not; only userActive and resumeAfterIdle reset it.
            idle++
            val i = info
            val pos = player.currentPosition
            if (i != null && player.isPlaying) {
                // Each tick adds at most 1 s and never a negative amount, so a seek from 5000 to
                // 9000 ms adds only 1000 ms and a backward seek adds nothing.
                if (lastPosMs >= 0) playedMs += (pos - lastPosMs).coerceIn(0, 1000)
                lastPosMs = pos
                // preview clamp: stop at the given second
                if (i.stopAt != null && pos / 1000 >= i.stopAt) {
                    // Returning without reposting ends the tick loop until start or
                    // resumeAfterIdle posts it again.
                    player.pause(); sendBeat(); events.onPreviewEnded(); return
                }
                if (idle >= IDLE_LIMIT) {
                    player.pause(); sendBeat(); events.onStillWatching()
                } else if (playedSec() >= i.beatEvery) {
                    sendBeat()
                }
            } else {
                // Tracking the position while not playing keeps that gap out of the first delta
                // after playback resumes.
                lastPosMs = pos                // background + paused time never counts
            }
            handler.postDelayed(this, 1000)
        }
    }

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    sendBeat()
                    events.onFinished()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                events.onError("Something went wrong with the video. Check your internet connection and try again.")
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                userActive()                   // any play/pause change resets the idle bank
            }
        })
    }

    private fun playedSec() = (playedMs / 1000).toInt()

    /** Load + start a title (or resume at `startAt`), or a short preview. */
    fun start(i: PlayInfo, startAt: Int = -1) {
        info = i
        val mime = if (i.type == "hls") MimeTypes.APPLICATION_M3U8 else MimeTypes.VIDEO_MP4
        val item = MediaItem.Builder().setUri(i.url).setMimeType(mime).build()
        val at = if (startAt >= 0) startAt else i.start
        // A resume point at or past the preview stop would end the preview at once, so playback
        // restarts from 0.
        val seek = if (i.stopAt != null && at >= i.stopAt) 0 else at
        player.setMediaItem(item, seek * 1000L)
        player.prepare()
        player.play()
        // Clearing first keeps only one tick loop running.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 1000)
    }

    fun userActive() { idle = 0 }

    /** The visitor chose to keep watching after the idle prompt. */
    fun resumeAfterIdle() { idle = 0; player.play(); handler.removeCallbacks(tick); handler.postDelayed(tick, 1000) }

    private fun sendBeat(isRelease: Boolean = false) {
        val i = info ?: return
        val sec = playedSec()
        // Only whole seconds are reported and the remainder carries over: 2750 ms sends 2 and
        // keeps 750. Under one second, nothing is sent.
        playedMs -= sec * 1000L
        if (sec <= 0) return
        val pos = (player.currentPosition / 1000).toInt()
        // Captured now because the idle counter may be reset before the coroutine runs.
        val idleNow = idle
        val s = if (isRelease) ownScope else scope
        s.launch {
            try {
                val ok = api.beat(i.videoId, sec, pos, idleNow)
                // The stopped check keeps a late reply from pausing a released player or raising
                // events after release.
                if (!ok && !stopped) { player.pause(); events.onTrialCapReached() }
            } catch (e: ApiException) {
                if (e.signedOut && !stopped) { player.pause(); events.onSignedOut() }
            }
        }
    }

    fun release() {
        // A second call does nothing, so the final beat is sent once.
        if (stopped) return
        // The beat goes out before release because it reads the player's current position.
        sendBeat(isRelease = true)
        stopped = true
        handler.removeCallbacks(tick)
        player.release()
    }
}
