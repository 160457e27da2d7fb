/*
 * Hands a list of videos to the reels player and builds the tall tiles that lead to it. openReels
 * parks the list in the shared ReelList.items, which ReelsActivity reads on creation, so it must
 * be set before the activity starts. reelTile stacks a thumbnail, a bottom fade and a caption
 * inside a rounded 9:16 frame.
 */
package net.dranolia.phone

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import net.dranolia.core.Video

// ── The short-film feed ──────────────────────────────────────────────

/** Opens the reels player on [list], starting at [index]. */
fun BaseActivity.openReels(list: List<Video>, index: Int) {
    ReelList.items = list
    startActivity(Intent(this, ReelsActivity::class.java).putExtra("index", index))
}

/** A tall 9:16 tile for the short-film shelf. */
fun Context.reelTile(v: Video, widthDp: Int, onClick: () -> Unit): View {
    val w = dp(widthDp)
    // Integer math gives the 9:16 height, e.g. a 180 px width gives 180 * 16 / 9 = 320 px.
    val h = w * 16 / 9
    return FrameLayout(this).apply {
        addView(thumb(v.thumb, w), FrameLayout.LayoutParams(MATCH, MATCH))
        val scrim = View(this@reelTile).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(Color.parseColor("#D9000000"), Color.TRANSPARENT),
            )
        }
        // The fade covers only the bottom half, behind the caption, so the white title stays
        // readable over any thumbnail.
        addView(scrim, FrameLayout.LayoutParams(MATCH, h / 2, Gravity.BOTTOM))
        val caption = text(v.title, 12f, Color.WHITE, bold = true).apply {
            maxLines = 3; ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(8), 0, dp(8), dp(8))
        }
        addView(caption, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
        // The size is set with LinearLayout params, so the tile expects a LinearLayout parent such
        // as the shelf row.
        layoutParams = LinearLayout.LayoutParams(w, h)
        // Clipping to the outline rounds the thumbnail's corners too. The outline is rebuilt from
        // the view's current size.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, dpf(8f))
        }
        isClickable = true
        setOnClickListener { onClick() }
    }
}
