package net.dranolia.phone

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.dranolia.core.Channel
import net.dranolia.core.Video

/* ---- navigation helpers --------------- */

fun BaseActivity.openVideo(v: Video) {
    // Vertical videos open in the reel viewer as a one-item list starting at index 0; all other
    // videos open by slug in ShowActivity.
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
        // The "reaper" channel always uses the bundled logo and a dark red frame, whatever its
        // logo field holds.
        val reaper = c.slug == "reaper"
        background = rounded(if (reaper) Color.parseColor("#1A0B0D") else C.PANEL,
            dpf(8f), dp(1), if (reaper) Color.parseColor("#5A1A20") else C.LINE)
        if (reaper) {
            addView(ImageView(this@channelCard).apply {
                setImageResource(R.drawable.logo_rtv); adjustViewBounds = true
            }, FrameLayout.LayoutParams(dp(widthDp - 40), WRAP, Gravity.CENTER))
        } else if (!c.logo.isNullOrEmpty() && !c.logo!!.endsWith(".svg")) {
            addView(ImageView(this@channelCard).apply { scaleType = ImageView.ScaleType.FIT_CENTER; Images.load(this, c.logo, 400) },
                FrameLayout.LayoutParams(MATCH, MATCH)
                    .apply { setMargins(dp(12), dp(10), dp(12), dp(10)) })
        } else {
            addView(text(c.name, 15f, C.TEXT, true).apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER))
        }
    }
    // Sized with LinearLayout params so the tile has a fixed width and height inside a row.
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
        // Tiles can scroll into the 16dp side padding instead of being cut off at its edge.
        clipToPadding = false
        setPadding(dp(16), 0, dp(16), 0)
        addView(hbox(10).apply {
            // Each tile passes the whole row and its own index, so the reel viewer opens at the
            // tapped reel with the rest of the row.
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
    // All-digit input is read as seconds and multiplied by 1000 to get milliseconds. An empty
    // string also counts as all digits, fails toLong and gives null. Otherwise only the first 10
    // characters are parsed, so any time part after a yyyy-MM-dd date is ignored.
    val fmt = if (s.all { it.isDigit() }) Date(s.toLong() * 1000)
    else SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s.take(10))
    // Locale.US keeps the month abbreviation in English on every device.
    SimpleDateFormat("MMM d, yyyy", Locale.US).format(fmt!!)
}.getOrNull()
