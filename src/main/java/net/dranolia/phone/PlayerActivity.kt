/*
 * Runs one video full screen. It reads a slug and an optional start position from the intent and
 * loads the video's details. It then asks the API for playback info and hands the result to a
 * WatchSession, whose player is bound to the PlayerView. After that the activity reports touches,
 * stop and destroy to the session. The session calls back through its Events methods, which show
 * blocking dialogs or close the screen. The `dialog` field is shared by those callbacks, so a new
 * dialog always dismisses the previous one.
 */
package net.dranolia.phone

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import net.dranolia.core.ApiException
import net.dranolia.core.Video
import net.dranolia.core.WatchSession

class PlayerActivity : BaseActivity(), WatchSession.Events {
    private lateinit var playerView: PlayerView
    private lateinit var title: TextView
    private lateinit var sub: TextView
    private lateinit var topBar: View
    private val watermark by lazy { WatermarkView(this) }
    private var session: WatchSession? = null
    private var video: Video? = null
    private var dialog: AlertDialog? = null

    /**
     * On API 30 and above, only the display-cutout inset type is returned. Older releases get 0,
     * meaning no inset types.
     */
    override fun insetTypes() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowInsets.Type.displayCutout() else 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and keep the screen on while playing.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        playerView = PlayerView(this).apply {
            setBackgroundColor(Color.BLACK)
            setShowNextButton(false)
            setShowPreviousButton(false)
            setShowFastForwardButton(true)
            setShowRewindButton(true)
            // The topBar copies the controller's visibility, so both disappear together 3.5
            // seconds after the last interaction.
            controllerShowTimeoutMs = 3500
        }
        title = heading("", 20f).apply { maxLines = 1 }
        sub = text("", 13f, Color.parseColor("#D6D0C6")).apply { maxLines = 1 }
        val chaptersBtn = text("Chapters", 13f, Color.WHITE, bold = true).apply {
            setPadding(dp(14), dp(9), dp(14), dp(9))
            background = rounded(Color.parseColor("#59000000"), dpf(6f), dp(1), Color.parseColor("#4DFFFFFF"))
            visibility = View.GONE
            setOnClickListener { chapters() }
        }
        topBar = hbox(gap = 14).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(14), dp(20), dp(24))
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#B3000000"), Color.TRANSPARENT),
            )
            addView(backButton().apply { background = null }, lp(dp(44), dp(44)))
            // A width of 0 with weight 1 gives the title column all the leftover space, which
            // keeps chaptersBtn at the right edge.
            addView(vbox(2).apply { addView(title); addView(sub) }, lp(0, WRAP, 1f))
            addView(chaptersBtn)
        }

        // Watermark sits above the video, under the controls.
        playerView.findViewById<FrameLayout>(androidx.media3.ui.R.id.exo_content_frame)
            .addView(watermark, FrameLayout.LayoutParams(MATCH, MATCH))

        // Top bar follows the controller.
        playerView.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { topBar.visibility = it },
        )

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(playerView, FrameLayout.LayoutParams(MATCH, MATCH))
            // The topBar is added after the playerView, so it draws on top of it.
            addView(topBar, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP))
        }
        setContentView(root)
        hideBars()

        // A missing slug becomes an empty string. A missing start becomes -1, and that value goes
        // to ws.start unchanged.
        val slug = intent.getStringExtra("slug").orEmpty()
        val start = intent.getIntExtra("start", -1)

        load({ err -> alert(err) { finish() } }) {
            // Any failure here leaves video null. The title and subtitle then stay empty and the
            // chapters stay hidden, but playback is still attempted.
            video = runCatching { app.api.video(slug) }.getOrNull()
            title.text = video?.title.orEmpty().uppercase()
            sub.text = video?.owner.orEmpty()
            if (video?.chapters?.isNotEmpty() == true) chaptersBtn.visibility = View.VISIBLE

            val info = try {
                app.api.play(slug)
            } catch (e: ApiException) {
                // A signed-out error is rethrown to load's error handler. Other ApiExceptions show
                // their message, close the screen and return before any session exists.
                if (e.signedOut) throw e
                alert(e.message) { finish() }
                return@load
            }
            val ws = WatchSession(this, app.api, app.scope, this)
            // The session is stored before start, so touches, onStop and onDestroy reach it from
            // the first frame.
            session = ws
            playerView.player = ws.player
            ws.start(info, start)
            watermark.show(info.watermark)
        }
    }

    private fun hideBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus, for example after a dialog closes, hides the system bars again in case
        // they reappeared.
        if (hasFocus) hideBars()
    }

    // --- activity signals to the watch core ---

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch is reported to the session before normal dispatch, even touches a child view
        // consumes.
        session?.userActive()
        return super.dispatchTouchEvent(ev)
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen only pauses playback. The session is released in onDestroy.
        session?.player?.pause() // pause on leaving the app
    }

    override fun onDestroy() {
        dialog?.dismiss()
        session?.release()
        // Clearing the field makes any later touch or callback skip the released session.
        session = null
        super.onDestroy()
    }

    // --- chapter sheet ---

    private fun chapters() {
        // Both the video details and the session must be loaded first. Before that, tapping the
        // button does nothing.
        val v = video ?: return
        val s = session ?: return
        // With preview access, only chapters that start before previewUntil are offered. For
        // example, with previewUntil 600 and chapters at 0, 300 and 600, only 0 and 300 are
        // listed.
        val list = (if (v.access == "preview" && v.previewUntil != null)
            v.chapters.filter { it.t < v.previewUntil } else v.chapters)
        if (list.isEmpty()) return
        val pos = (s.player.currentPosition / 1000).toInt()
        // This picks the last chapter that starts at or before the current second. At 450 s with
        // chapters at 0 and 300, it picks index 1. Before the first chapter, -1 is raised to 0.
        val current = list.indexOfLast { it.t <= pos }.coerceAtLeast(0)
        val items = list.map { "${fmtTime(it.t)}   ${it.title}" }.toTypedArray()
        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Chapters")
            .setSingleChoiceItems(items, current) { d, i ->
                s.userActive()
                // Chapter times are in seconds. Multiplying by 1000L converts them to milliseconds
                // as a Long.
                s.player.seekTo(list[i].t * 1000L)
                s.player.play()
                d.dismiss()
            }
            .show()
    }

    // --- WatchSession.Events ---

    private fun stopWith(title: String, msg: String) {
        // The dialog cannot be cancelled, so pressing OK, which closes the screen, is the only way
        // out.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(title).setMessage(msg).setCancelable(false)
            .setPositiveButton("OK") { _, _ -> finish() }
            .show()
    }

    override fun onPreviewEnded() = stopWith(
        "That's the end of the free part",
        "The rest of this show is for Premium members.",
    )

    override fun onTrialCapReached() = stopWith(
        "You've used your trial watching hours",
        "Your trial includes up to 20 hours of watching. Premium shows open again when your membership starts.",
    )

    override fun onStillWatching() {
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Still watching?")
            .setMessage("We paused the show because nobody has touched the screen in a while.")
            .setCancelable(false)
            .setPositiveButton("Keep watching") { _, _ -> session?.resumeAfterIdle() }
            .setNegativeButton("Stop") { _, _ -> finish() }
            .show()
    }

    override fun onSignedOut() = goToSignIn()
    override fun onFinished() = finish()
    /**
     * The session's error message is shown in the same closing dialog used for the preview and
     * trial limits.
     */
    override fun onError(message: String) = stopWith("Can't play this right now", message)
}
