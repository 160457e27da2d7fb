package net.dranolia.phone

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.math.abs
import kotlinx.coroutines.Job
import net.dranolia.core.ApiException
import net.dranolia.core.Video
import net.dranolia.core.WatchSession

/**
 * A vertical stream of short films: one full-screen film at a time, swipe up for the next,
 * swipe down to go back. Each reel is played through a [WatchSession].
 *
 * The run of reels is handed over through [ReelList], with the intent extra "index" naming
 * where to start.
 */
class ReelsActivity : BaseActivity(), WatchSession.Events {
    private val watermark by lazy { WatermarkView(this) }
    private var items: List<Video> = emptyList()
    private var index = 0
    private var session: WatchSession? = null

    private lateinit var playerView: PlayerView
    private lateinit var title: TextView
    private lateinit var sub: TextView
    private lateinit var hint: TextView
    private lateinit var pauseMark: TextView
    private var loading: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the playing film out of screenshots and the app-switcher.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        items = ReelList.items
        if (items.isEmpty()) return finish()
        // A saved index wins over the intent extra. Clamping keeps a stale or out-of-range index
        // inside the list, which the empty check above guarantees has at least one item.
        index = (savedInstanceState?.getInt("index") ?: intent.getIntExtra("index", 0))
            .coerceIn(0, items.size - 1)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A full-bleed black stage.
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK

        playerView = PlayerView(this).apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            setBackgroundColor(Color.BLACK)
            setShutterBackgroundColor(Color.BLACK)
        }
        title = text("", 16f, Color.WHITE, bold = true).apply { maxLines = 2 }
        sub = text("", 13f, Color.parseColor("#D6D0C6")).apply { maxLines = 1 }
        hint = text("", 12f, Color.parseColor("#B3FFFFFF"))
        pauseMark = text("❚❚", 34f, Color.WHITE).apply {
            gravity = Gravity.CENTER
            visibility = View.GONE
            background = rounded(Color.parseColor("#66000000"), dpf(40f))
        }

        // The caption plate sits over a bottom fade so the white type reads against any frame.
        val meta = vbox(4).apply {
            setPadding(dp(18), dp(40), dp(18), dp(28))
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(Color.parseColor("#CC000000"), Color.TRANSPARENT),
            )
            addView(sub); addView(title); addView(hint)
        }

        // Because this layout intercepts every event, the touch listener below receives the whole
        // gesture, including events over the player and the caption plate.
        val root = object : FrameLayout(this) {
            // Every gesture (tap/swipe) is ours — the player gets no controller of its own.
            override fun onInterceptTouchEvent(ev: MotionEvent) = true
        }.apply {
            setBackgroundColor(Color.BLACK)
            addView(playerView, FrameLayout.LayoutParams(MATCH, MATCH))
            // The moving watermark overlays the playing film, not the chrome above it.
            addView(watermark, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(meta, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
            addView(pauseMark, FrameLayout.LayoutParams(dp(80), dp(80), Gravity.CENTER))
            addView(backButton(), FrameLayout.LayoutParams(dp(44), dp(44)).apply {
                setMargins(dp(14), dp(14), 0, 0)
            })
        }

        // Vertical swipes page the reels; a short, still touch is a tap — pause, or leave.
        var downX = 0f; var downY = 0f
        root.setOnTouchListener { _, ev ->
            session?.userActive()
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y }
                MotionEvent.ACTION_UP -> {
                    val dy = ev.y - downY; val dx = ev.x - downX
                    when {
                        // A swipe must travel over 60dp and be more vertical than horizontal. A
                        // finger moving up gives dy < 0, which means the next reel.
                        abs(dy) > dp(60) && abs(dy) > abs(dx) ->
                            go(if (dy < 0) index + 1 else index - 1)
                        // A tap is a touch that moved less than 12dp on both axes. Anything
                        // between a tap and a swipe is ignored.
                        abs(dx) < dp(12) && abs(dy) < dp(12) ->
                            // Tap at top-left = leave, anywhere else toggles play/pause.
                            if (downX < dp(64) && downY < dp(64)) finish() else togglePause()
                    }
                }
            }
            // Returning true keeps the stream of events coming, so ACTION_UP arrives after
            // ACTION_DOWN.
            true
        }

        setContentView(root)
        // force is needed because index already equals the starting reel, and go() would otherwise
        // return without loading it.
        go(index, force = true)
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out); out.putInt("index", index)
    }

    private fun togglePause() {
        // While a reel is still loading there is no session, so a tap does nothing.
        val p = session?.player ?: return
        if (p.isPlaying) { p.pause(); pauseMark.visibility = View.VISIBLE }
        else { p.play(); pauseMark.visibility = View.GONE }
    }

    /** Move to reel [i] and start playing it, tearing down the previous session first. */
    private fun go(i: Int, force: Boolean = false) {
        // Swipes past either end of the list are ignored, and so is a repeat of the current reel
        // unless forced.
        if (i < 0 || i >= items.size || (i == index && !force)) return
        index = i
        val v = items[i]
        title.text = v.title
        sub.text = v.owner
        hint.text = when {
            items.size == 1 -> ""
            i < items.size - 1 -> "${i + 1} of ${items.size} · swipe up for the next one"
            else -> "${i + 1} of ${items.size}"
        }
        // The new reel starts playing, so any pause mark from the previous reel is cleared.
        pauseMark.visibility = View.GONE

        // The old session is released and detached, and its pending load cancelled, before the new
        // reel loads. This stops two films from playing at once or a late result landing on the
        // wrong reel.
        session?.release(); session = null
        playerView.player = null
        watermark.show(null)
        loading?.cancel()
        loading = load({ hint.text = it }) {
            val playInfo = try {
                app.api.play(v.slug)
            } catch (e: ApiException) {
                if (e.signedOut) throw e   // signed-out errors propagate to load()
                hint.text = e.message
                return@load
            }
            // If the user swiped on while this was loading, let it go.
            if (index != i) return@load
            val s = WatchSession(this, app.api, app.scope, this)
            session = s
            playerView.player = s.player
            // Reels always start from the beginning.
            s.start(playInfo, 0)
            watermark.show(playInfo.watermark)
        }
    }

    override fun onStop() { super.onStop(); session?.player?.pause() }
    override fun onRestart() {
        super.onRestart()
        // Playback resumes only if the user had not paused it with a tap.
        if (pauseMark.visibility != View.VISIBLE) session?.player?.play()
    }
    override fun onDestroy() { session?.release(); session = null; super.onDestroy() }

    // ── WatchSession callbacks ──────────────────────────────────────
    override fun onFinished() {
        // Run on to the next reel; the last one loops.
        if (index < items.size - 1) go(index + 1)
        else { session?.player?.seekTo(0L); session?.player?.play() }
    }
    /**
     * On the last reel the preview stops there with this message, instead of moving on.
     */
    override fun onPreviewEnded() {
        hint.text = "The rest of this one is for Premium members."
        if (index < items.size - 1) go(index + 1)
    }
    override fun onTrialCapReached() { hint.text = "You've used your trial watching hours." }
    /**
     * Reels answer the idle check by resuming straight away, without asking the user.
     */
    override fun onStillWatching() { session?.resumeAfterIdle() }
    override fun onSignedOut() = goToSignIn()
    override fun onError(message: String) { hint.text = message }

}
