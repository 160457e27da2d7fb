/*
 * Fetches one video by the slug extra each time the screen resumes, then rebuilds a scrolling page
 * from it: a hero image with a back button, titles, an access badge, one access-dependent action
 * block, the description and chapter rows. fetch shows a spinner only when the root is empty. On
 * failure it swaps in an error box whose retry calls fetch again. On success it replaces
 * everything and carries over the previous scroll offset. Every play action goes through play,
 * which starts PlayerActivity with the slug and a start value.
 */
package net.dranolia.phone

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import net.dranolia.core.Video

/** Pre-play for one show: details, access state, chapter list. */
class ShowActivity : BaseActivity() {

    /**
     * Read from the intent on each access rather than stored in a field.
     */
    private val slug get() = intent.getStringExtra("slug").orEmpty()
    private lateinit var root: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground rebuilds the page from a new fetch.
        fetch()
    }

    private fun fetch() {
        // The spinner appears only on a first load; on later resumes the old page stays visible
        // until the new one replaces it.
        if (root.childCount == 0) root.addView(spinner())
        load({ msg ->
            root.removeAllViews(); root.addView(errorBox(msg) { fetch() })
        }) {
            val v = app.api.video(slug)
            // The offset is read before the views are cleared; on a first load the child is the
            // spinner, so keep is 0.
            val keep = (root.getChildAt(0) as? ScrollView)?.scrollY ?: 0
            // The scroll is restored in a post so it runs after the new ScrollView is laid out;
            // scrolling at once would have no content height to move into.
            root.removeAllViews(); build(v)
            (root.getChildAt(0) as? ScrollView)?.post { (root.getChildAt(0) as? ScrollView)?.scrollTo(0, keep) }
        }
    }

    /**
     * Chapter rows pass their own start time, while the resume button passes -1 rather than
     * v.position.
     */
    private fun play(startAt: Int) =
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("slug", slug).putExtra("start", startAt))

    private fun build(v: Video) {
        val hero = dp(230)
        val head = FrameLayout(this).apply {
            addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(C.TILE) }
                .also { Images.load(it, v.thumb, 1080) }, FrameLayout.LayoutParams(MATCH, hero))
            // Three evenly spaced colours fade from the page background at the bottom to
            // transparent by mid-height, over the same height as the image.
            addView(View(context).apply {
                background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(C.BG, Color.TRANSPARENT, Color.TRANSPARENT))
            }, FrameLayout.LayoutParams(MATCH, hero))
            addView(backButton(), FrameLayout.LayoutParams(dp(44), dp(44)).apply { setMargins(dp(14), dp(14), 0, 0) })
        }

        val body = vbox(10).apply { setPadding(dp(16), dp(4), dp(16), dp(28)) }
        if (v.owner.isNotBlank()) body.addView(kicker(v.owner))
        body.addView(heading(v.title, 34f))
        if (v.subtitle.isNotBlank()) body.addView(text(v.subtitle, 15f, C.MUTED))

        body.addView(hbox(8).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Preview access outranks tier; when badge returns null, only the meta line is shown.
            badge(if (v.access == "preview") "FREE 1ST PART" else if (v.tier == "free") "FREE" else "PREMIUM")?.let { addView(it) }
            // Blank parts are dropped, so an empty meta shows just the length with no leading
            // separator.
            addView(text(listOf(v.meta, fmtLength(v.runtime)).filter { it.isNotBlank() }.joinToString(" · "),
                13f, C.MUTED))
        })

        // Branch order matters: a preview never offers resume, and the lock messages are reached
        // only when canPlay is false.
        when {
            v.canPlay && v.access == "preview" -> {
                body.addView(button("▶  Watch the free part") { play(0) }, lp().also { it.topMargin = dp(4) })
                body.addView(lockBox("The full show is for Premium members",
                    "The first ${fmtLength(v.previewUntil ?: 0)} is free. Your account doesn't include Premium right now."))
            }
            // Resume needs a position past 15 and more than 30 before the end. With runtime 3600,
            // position 100 resumes, but 3580 falls through to plain Play. A runtime of 0 skips the
            // end check.
            v.canPlay && v.position > 15 && (v.runtime == 0 || v.position < v.runtime - 30) -> {
                body.addView(button("▶  Resume from ${fmtTime(v.position)}") { play(-1) }, lp().also { it.topMargin = dp(4) })
                body.addView(button("Start from the beginning", "ghost") { play(0) })
            }
            v.canPlay -> body.addView(button("▶  Play") { play(0) }, lp().also { it.topMargin = dp(4) })
            v.access == "confirm_email" -> {
                body.addView(lockBox("Confirm your email to start watching",
                    "We sent a link to your email when you made your account. Tap it, then come back here. Can't find it? Check spam, or send a new link from your Account page on showsite.example."))
                // recreate reruns onCreate and onResume, so the access state is fetched again.
                body.addView(button("I've confirmed it") { recreate() }, lp().also { it.topMargin = dp(4) })
            }
            v.access == "trial_cap" -> body.addView(lockBox("You've used your trial watching hours",
                "Your trial includes up to 20 hours of watching. Premium shows open again when your membership starts."))
            else -> body.addView(lockBox("This show is for Premium members",
                "Your account doesn't include Premium right now. Premium members can watch every show in this app."))
        }

        if (v.description.isNotBlank()) {
            body.addView(text(v.description, 14f, C.MUTED).apply { setLineSpacing(0f, 1.15f) },
                lp().also { p -> p.topMargin = dp(4) })
        }

        // The strict less-than hides a chapter starting exactly at the preview end; with
        // previewUntil 600, chapters at 0, 300 and 600 keep only 0 and 300.
        val chapters = if (v.access == "preview" && v.previewUntil != null) v.chapters.filter { c -> c.t < v.previewUntil }
            else v.chapters
        if (chapters.isNotEmpty()) {
            body.addView(text("Chapters", 16f, Color.WHITE, true), lp().also { p -> p.topMargin = dp(12) })
            // The current chapter is the last one starting at or before the position, so position
            // 320 with chapters 0 and 300 gives 300. It is marked only once the position passes
            // 15.
            val current = chapters.lastOrNull { c -> c.t <= v.position }
            chapters.forEach { c ->
                val now = v.position > 15 && c == current
                body.addView(hbox(12).apply {
                    setPadding(0, dp(12), 0, dp(12))
                    addView(text(c.title + if (now) " · watching" else "", 14f,
                        if (now) C.LIME else C.TEXT), lp(0, WRAP, 1f))
                    addView(text(fmtTime(c.t), 14f, if (now) C.LIME else C.DIM))
                    // Rows take taps only when playback is allowed.
                    if (v.canPlay) { isClickable = true; setOnClickListener { play(c.t) } }
                })
                body.addView(View(body.context).apply { setBackgroundColor(Color.parseColor("#1F1F23")) },
                    lp(MATCH, 1))
            }
        }

        // Head and body share one vertical box because a ScrollView holds a single child.
        root.addView(ScrollView(this).apply { addView(vbox().apply {
            addView(head, lp(MATCH, hero)); addView(body) }) })
    }

    private fun lockBox(title: String, msg: String) = hbox(12).apply {
        setPadding(dp(16), dp(16), dp(16), dp(16))
        background = rounded(Color.parseColor("#17140B"), dpf(10f), dp(1), Color.parseColor("#3A3320"))
        addView(ImageView(context).apply { setImageResource(R.drawable.ic_lock) }, lp(dp(22), dp(22)))
        addView(vbox(6).apply {
            addView(text(title, 15f, Color.WHITE, true))
            addView(text(msg, 14f, Color.parseColor("#C9C2B6")).apply { setLineSpacing(0f, 1.15f) })
        }, lp(0, WRAP, 1f))
        // The box sets its own layout params, so callers can add it without params and still get
        // the top margin.
        layoutParams = lp().also { it.topMargin = dp(6) }
    }
}
