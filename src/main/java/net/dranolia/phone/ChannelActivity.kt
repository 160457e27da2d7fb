/*
 * Shows one channel's page for the slug passed in the intent. fetch swaps a spinner into root,
 * asks the API for the page, and then hands it to build. If loading fails, fetch shows an error
 * box whose retry runs fetch again. build stacks a hero frame, optional about text, a tab strip
 * and a body inside a ScrollView. pick, defined inside build, recolours the tab buttons and
 * refills the body for the chosen row.
 */
package net.dranolia.phone

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import net.dranolia.core.Page
import net.dranolia.core.Video

/** A channel's page: a hero banner with logo, name and next show, then the channel's rows
 *  behind tab buttons. The "reaper" channel is styled red and uses the bundled logo. */
class ChannelActivity : BaseActivity() {

    /**
     * This is a getter, so it reads the intent again on each use. It falls back to "reaper" when
     * the extra is absent, and that gives the red styling.
     */
    private val slug get() = intent.getStringExtra("slug") ?: "reaper"
    private lateinit var root: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        setContentView(root)
        fetch()
    }

    private fun fetch() {
        // Clearing root first keeps only the spinner visible. Each later swap of root's content
        // clears it the same way.
        root.removeAllViews(); root.addView(spinner())
        load({ root.removeAllViews(); root.addView(errorBox(it) { fetch() }) }) {
            val p = app.api.channel(slug)
            // This drops the spinner before build adds the scrolling page to root.
            root.removeAllViews(); build(p)
        }
    }

    private fun build(p: Page) {
        val rtv = slug == "reaper"
        val c = p.channel
        val tabBtns = hbox(8)
        val body = vbox(12).apply { setPadding(dp(16), dp(4), dp(16), dp(24)) }

        // The index i must be valid for p.rows. pick is only called by the tab buttons and by the
        // pick(0) guarded below.
        fun pick(i: Int) {
            tabBtns.forEachChild { idx, v ->
                v.background = rounded(
                    if (idx == i) (if (rtv) C.RED else C.LIME) else C.TILE,
                    dpf(999f),
                )
                (v as TextView).setTextColor(if (idx == i && !rtv) C.BG else Color.WHITE)
            }
            body.removeAllViews()
            val tab = p.rows[i]
            if (tab.layout == "vertical") {
                // Reel tiles, three per line.
                tab.videos.chunked(3).forEachIndexed { ri, chunk ->
                    val r = hbox(10)
                    // The value passed to reelTile is the screen width in dp, minus 52, divided by
                    // 3. For a 412 dp screen that gives (412 - 52) / 3 = 120. The tap index ri * 3
                    // + ci maps back into tab.videos, so row 1, column 2 opens video 5.
                    chunk.forEachIndexed { ci, v ->
                        r.addView(
                            reelTile(v, ((r.resources.displayMetrics.widthPixels / r.resources.displayMetrics.density).toInt() - 52) / 3) { openReels(tab.videos, ri * 3 + ci) }
                        )
                    }
                    body.addView(r)
                }
            } else {
                tab.videos.forEach { body.addView(listItem(it)) }
            }
        }

        // Buttons are added in row order, so each button's child index equals the row index that
        // pick uses.
        p.rows.forEachIndexed { i, row ->
            tabBtns.addView(
                text(row.title, 13f, Color.WHITE, bold = true).apply {
                    setPadding(dp(14), dp(8), dp(14), dp(8)); setOnClickListener { pick(i) }
                }
            )
        }

        // ── hero ──
        val hero = dp(300)
        val heroFrame = FrameLayout(this)
        heroFrame.addView(
            ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(if (rtv) Color.parseColor("#1A0B0D") else C.TILE) },
            FrameLayout.LayoutParams(MATCH, hero),
        )
        // The banner is used first, then the first thumbnail of the first row. If neither exists,
        // null is passed.
        Images.load(heroFrame.getChildAt(0) as ImageView, c?.banner ?: p.rows.firstOrNull()?.videos?.firstOrNull()?.thumb, 1080)
        heroFrame.addView(
            View(this).apply {
                // This runs from the page background at the bottom to a darker translucent colour
                // at the top, so the text laid over the image stays readable.
                background = GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(C.BG, Color.parseColor("#590C0C0D"), Color.parseColor("#CC0C0C0D")),
                )
            },
            FrameLayout.LayoutParams(MATCH, hero),
        )
        heroFrame.addView(
            backButton(),
            FrameLayout.LayoutParams(dp(44), dp(44)).apply { setMargins(dp(14), dp(14), 0, 0) },
        )

        val info = vbox(8).apply { setPadding(dp(16), 0, dp(16), dp(16)) }
        // mark is null when the logo is missing, empty, or an SVG. Such logos are skipped.
        val mark = c?.logo?.takeIf { it.isNotEmpty() && !it.endsWith(".svg") }
        when {
            // The reaper channel uses the bundled logo; other channels load theirs unless it is an SVG.
            rtv -> info.addView(ImageView(this).apply { setImageResource(R.drawable.logo_rtv); adjustViewBounds = true }, lp(dp(210)))
            mark != null -> info.addView(ImageView(this).apply { adjustViewBounds = true; Images.load(this, mark, 400) }, lp(dp(90), WRAP))
        }
        if (!rtv) {
            info.addView(heading(c?.name ?: intent.getStringExtra("name").orEmpty(), 32f))
        }
        // A blank city adds no tagline.
        val tag = if (rtv) "Full matches. No filler." else (c?.city ?: "")
        if (tag.isNotBlank()) info.addView(heading(tag, 20f))
        c?.nextShow?.takeIf { it.isNotBlank() }?.let {
            info.addView(text("Next show: $it", 13f, C.MUTED))
        }
        heroFrame.addView(info, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))

        val col = vbox()
        col.addView(heroFrame, lp(MATCH, hero))
        if (!rtv && !c?.about.isNullOrBlank()) {
            col.addView(text(c.about, 14f, C.MUTED).apply { setPadding(dp(16), dp(4), dp(16), dp(8)) })
        }
        // The tab strip only appears with two or more rows. A single row is still shown by
        // pick(0).
        if (p.rows.size > 1) {
            col.addView(HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false
                setPadding(dp(16), dp(12), dp(16), dp(12)); clipToPadding = false; addView(tabBtns)
            })
        }
        col.addView(body)
        if (p.rows.isEmpty()) col.addView(text("No shows here yet.", 14f, C.MUTED).apply { setPadding(dp(16), dp(16), dp(16), dp(16)) })

        root.addView(ScrollView(this).apply { addView(col) })
        // This runs last, once the body is in place. With no rows the body stays empty and the "No
        // shows" text shows instead.
        if (p.rows.isNotEmpty()) pick(0)
    }

    /** A row item: thumbnail, title, meta line and badge. */
    private fun listItem(v: Video): LinearLayout {
        val row = hbox(12).apply {
            gravity = Gravity.CENTER_VERTICAL
            // At 140 by 79 dp the thumbnail is close to 16:9.
            addView(thumb(v.thumb, dp(140)), lp(dp(140), dp(79)))
        }
        val meta = vbox(4).apply {
            addView(heading(v.title, 18f).apply { maxLines = 2 })
            if (v.meta.isNotBlank()) addView(text(v.meta, 12f, C.MUTED))
            badge(v.badge)?.let { addView(it, lp(WRAP)) }
        }
        // A width of 0 with weight 1 lets the text column take the space left beside the
        // thumbnail.
        row.addView(meta, lp(0, WRAP, 1f))
        row.isClickable = true
        row.setOnClickListener { openVideo(v) }
        return row
    }
}
