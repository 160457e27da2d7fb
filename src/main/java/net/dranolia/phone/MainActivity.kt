/*
 * Builds the signed-in screen: a content area above a bar of four tabs, where choosing a tab
 * rebuilds the area. show recolours the bar, cancels the running load and hands a suspend builder
 * to fill, which shows a spinner and then the built view, or an error box whose retry runs the
 * same step again. Search draws its field at once and calls fill on its own result box only when a
 * query is submitted. The loading job is shared by both paths, so switching tabs also cancels a
 * running search. Top-level helpers after the class build channel cards and rows, open videos and
 * channels, and format dates.
 */
package net.dranolia.phone

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import net.dranolia.core.Channel
import net.dranolia.core.Video

/** The launcher: Home, Search, Channels and Account behind a bottom bar of four tabs. */
class MainActivity : BaseActivity() {
    private lateinit var area: FrameLayout
    private lateinit var tabs: LinearLayout
    /**
     * Holds the job of the latest fill; every fill call replaces it, and show cancels it first.
     */
    private var loading: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without tokens the activity leaves before area and tabs are set, so nothing later in
        // this instance may touch them.
        if (!app.tokens.signedIn) {
            startActivity(Intent(this, SignInActivity::class.java)); finish(); return
        }
        area = FrameLayout(this)
        tabs = hbox().apply { setBackgroundColor(getColor(R.color.nav)) }
        // The list index is the tab number passed to show, so reordering this list must match the
        // when in show.
        listOf("Home" to R.drawable.ic_home, "Search" to R.drawable.ic_search,
            "Channels" to R.drawable.ic_channels, "Account" to R.drawable.ic_account).forEachIndexed { i, (name, icon) ->
            tabs.addView(vbox(2).apply {
                gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, dp(8), 0, dp(8))
                addView(ImageView(context).apply { setImageResource(icon) }, lp(dp(24), dp(24)))
                addView(text(name, 11f, C.MUTED, true).apply { gravity = Gravity.CENTER })
                isClickable = true; setOnClickListener { show(i) }
            }, lp(0, WRAP, 1f))
        }
        // With a height of zero and weight 1, the area takes whatever height the tab bar leaves.
        setContentView(vbox().apply { addView(area, lp(MATCH, 0, 1f)); addView(tabs) })
        show(0)
    }

    private fun show(tab: Int) {
        // The chosen tab's icon and name are lime; the others are muted.
        tabs.forEachChild { i, v ->
            val color = if (i == tab) C.LIME else C.MUTED
            ((v as LinearLayout).getChildAt(0) as ImageView).setColorFilter(color)
            (v.getChildAt(1) as TextView).setTextColor(color)
        }
        loading?.cancel()
        when (tab) {
            0 -> fill(area, { show(0) }) { home() }
            // No fetch runs here; search builds its own screen and loads only when a query is
            // submitted.
            1 -> search()
            2 -> fill(area, { show(2) }) { channels() }
            else -> fill(area, { show(3) }) { account() }
        }
    }

    /** Shows the spinner in [box] while [build] loads, then its view, or an error box that retries. */
    private fun fill(box: FrameLayout, retry: () -> Unit, build: suspend () -> View) {
        // Both the success path and the error handler clear the box first, so it ends holding
        // exactly one child: the spinner, the built view or the error box.
        box.removeAllViews(); box.addView(spinner())
        loading = load({ box.removeAllViews(); box.addView(errorBox(it) { retry() }) }) {
            val v = build()
            box.removeAllViews(); box.addView(v)
        }
    }

    private fun column() = vbox(20).apply { setPadding(0, dp(16), 0, dp(24)) }
    private fun scroll(v: View) = ScrollView(this).apply { addView(v) }

    private fun channelRow(title: String, channels: List<Channel>): View = vbox().apply {
        addView(rowTitle(title))
        addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false; clipToPadding = false
            setPadding(dp(16), 0, dp(16), 0)
            addView(hbox(10).apply { channels.forEach { addView(channelCard(it)) } })
        })
    }

    private suspend fun home(): View {
        val p = app.api.home()
        return scroll(column().apply {
            addView(ImageView(context).apply { setImageResource(R.drawable.logo_iu); adjustViewBounds = true },
                lp(dp(120), WRAP) { marginStart = dp(16) })
            // The Featured row is added only when the banner has videos.
            if (p.banner.isNotEmpty()) addView(videoRow("Featured", p.banner, 280))
            p.rows.forEach { r ->
                addView(when {
                    r.layout == "vertical" -> reelRow(r.title, r.videos)
                    r.channels.isNotEmpty() -> channelRow(r.title, r.channels)
                    else -> videoRow(r.title, r.videos, 200)
                })
            }
        })
    }

    private fun search() {
        val results = FrameLayout(this)
        val q = field("Search shows and channels", InputType.TYPE_CLASS_TEXT).apply { imeOptions = EditorInfo.IME_ACTION_SEARCH }
        // As a local function, go can be passed as fill's retry, and a retry rereads whatever the
        // field holds at that moment.
        fun go() {
            val query = q.text.toString().trim()
            // A blank or whitespace-only query does nothing and leaves the previous results in
            // place.
            if (query.isEmpty()) return
            fill(results, ::go) {
                val r = app.api.search(query)
                column().apply {
                    if (r.videos.isEmpty() && r.channels.isEmpty()) {
                        addView(text("Nothing found for “$query”.", 15f, C.MUTED).apply { setPadding(dp(16), 0, dp(16), 0) })
                    }
                    if (r.videos.isNotEmpty()) addView(videoRow("Shows", r.videos, 200))
                    if (r.channels.isNotEmpty()) addView(channelRow("Channels", r.channels))
                }
            }
        }
        // This returns true for every editor action, so each one runs a search and is consumed.
        q.setOnEditorActionListener { _, _, _ -> go(); true }
        area.removeAllViews()
        area.addView(scroll(vbox(12).apply {
            setPadding(0, dp(16), 0, dp(16))
            addView(hbox(8).apply {
                setPadding(dp(16), 0, dp(16), 0)
                addView(q, lp(0, WRAP, 1f))
                addView(button("Search") { go() })
            })
            addView(results)
        }))
    }

    private suspend fun channels(): View {
        // This tab has no endpoint of its own: it gathers channels from every home row and keeps
        // the first one seen for each slug.
        val all = app.api.home().rows.flatMap { it.channels }.distinctBy { it.slug }
        return scroll(vbox(10).apply {
            setPadding(dp(16), dp(16), dp(16), dp(24))
            addView(heading("Channels"))
            if (all.isEmpty()) addView(text("No channels yet.", 15f, C.MUTED))
            // The width subtracts the 16dp padding on each side, so a 360dp-wide screen gets 328dp
            // cards.
            all.forEach { addView(channelCard(it, resources.configuration.screenWidthDp - 32, 90)) }
        })
    }

    private suspend fun account(): View {
        val u = app.api.me()
        return scroll(vbox(12).apply {
            setPadding(dp(16), dp(24), dp(16), dp(24))
            addView(heading("Account"))
            addView(text(u.displayName, 18f, C.TEXT, true))
            addView(text(u.email, 14f, C.MUTED))
            addView(text(u.planLabel, 15f, C.LIME, true))
            // A cancelling member sees the end of the paid period, and anyone else sees the
            // renewal date; a missing or unparseable date adds no line.
            val date = if (u.cancelling) u.billedThrough?.let(::niceDate)?.let { "Premium ends $it" }
                else u.renews?.let(::niceDate)?.let { "Renews $it" }
            date?.let { addView(text(it, 14f, C.MUTED)) }
            // The plan is checked first, so any plan other than "free" gets the manage link
            // whatever hadTrial holds.
            val (label, path) = when {
                u.plan != "free" -> "Manage membership on the website" to "/account"
                !u.hadTrial -> "Start your free trial on the website" to "/trial"
                else -> "Get Premium on the website" to "/premium"
            }
            addView(button(label, "outline") { openSite(path) }, lp().apply { topMargin = dp(8) })
            addView(button("Sign out", "ghost") {
                load {
                    // If logout throws, the lines below never run and the user stays on this
                    // screen.
                    app.api.logout()
                    startActivity(Intent(this@MainActivity, SignInActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
            })
            addView(button("Delete account", "danger") {
                startActivity(Intent(this@MainActivity, DeleteAccountActivity::class.java))
            })
        })
    }
}

/* ---- navigation helpers --------------- */

fun BaseActivity.openVideo(v: Video) {
    // A vertical video opens in the reel viewer as a one-item list at index 0, and any other opens
    // ShowActivity by slug.
    if (v.vertical) openReels(listOf(v), 0)
    else startActivity(Intent(this, ShowActivity::class.java).putExtra("slug", v.slug))
}

fun BaseActivity.openChannel(c: Channel) = startActivity(
    Intent(this, ChannelActivity::class.java)
        .putExtra("slug", c.slug)
        .putExtra("name", c.name))

/** Channel tile — logo when we have a usable one, the name as a fallback. */
fun BaseActivity.channelCard(c: Channel, widthDp: Int = 200, heightDp: Int = 76): View {
    val card = FrameLayout(this).apply {
        // The "reaper" slug gets fixed colours and a bundled logo instead of its own logo field.
        val reaper = c.slug == "reaper"
        background = rounded(if (reaper) Color.parseColor("#1A0B0D") else C.PANEL,
            dpf(8f), dp(1), if (reaper) Color.parseColor("#5A1A20") else C.LINE)
        if (reaper) {
            addView(ImageView(this@channelCard).apply {
                setImageResource(R.drawable.logo_rtv); adjustViewBounds = true
            }, FrameLayout.LayoutParams(dp(widthDp - 40), WRAP, Gravity.CENTER))
        } else if (!c.logo.isNullOrEmpty() && !c.logo.endsWith(".svg")) {
            addView(ImageView(this@channelCard).apply { scaleType = ImageView.ScaleType.FIT_CENTER; Images.load(this, c.logo, 400) },
                FrameLayout.LayoutParams(MATCH, MATCH)
                    .apply { setMargins(dp(12), dp(10), dp(12), dp(10)) })
        } else {
            addView(text(c.name, 15f, C.TEXT, true).apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER))
        }
    }
    // LinearLayout params are set here because every caller adds cards to a vbox or hbox, which
    // keep this size.
    card.layoutParams = LinearLayout.LayoutParams(dp(widthDp), dp(heightDp))
    card.isClickable = true
    card.setOnClickListener { openChannel(c) }
    return card
}

fun BaseActivity.rowTitle(s: String) = text(s, 16f, Color.WHITE, true).apply {
    setPadding(dp(16), 0, dp(16), dp(10))
}

/** A titled row of horizontally-scrolling reel tiles. */
fun BaseActivity.reelRow(title: String, videos: List<Video>): View = vbox().apply {
    addView(rowTitle(title))
    addView(HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        clipToPadding = false
        setPadding(dp(16), 0, dp(16), 0)
        addView(hbox(10).apply {
            videos.forEachIndexed { i, v ->
                addView(reelTile(v, 118) { openReels(videos, i) })
            }
        })
    })
}

/** A titled row of video tiles, each [tileDp] wide. */
fun BaseActivity.videoRow(title: String, videos: List<Video>, tileDp: Int): View = vbox().apply {
    addView(rowTitle(title))
    addView(HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        clipToPadding = false
        setPadding(dp(16), 0, dp(16), 0)
        addView(hbox(10).apply {
            videos.forEach { v -> addView(videoTile(v, tileDp) { openVideo(it) }) }
        })
    })
}

/** Formats a unix timestamp in seconds or a yyyy-MM-dd date; null if neither parses. */
fun niceDate(s: String): String? = runCatching {
    // An all-digit string is taken as seconds and multiplied by 1000 for Date; anything else has
    // its first ten characters parsed as yyyy-MM-dd. An empty string counts as all digits, so
    // toLong throws and the result is null, and a parse that returns null fails the !! with the
    // same result.
    val fmt = if (s.all { it.isDigit() }) Date(s.toLong() * 1000)
    else SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s.take(10))
    // Locale.US keeps the month abbreviation in English whatever the device language.
    SimpleDateFormat("MMM d, yyyy", Locale.US).format(fmt!!)
}.getOrNull()
