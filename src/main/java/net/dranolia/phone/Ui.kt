/*
 * Builds Android views in code, with no XML. It covers density conversion, spaced linear boxes,
 * styled text, buttons, input fields, badges, a spinner, an error box and a video grid tile. Each
 * builder is a Context extension that returns a configured view. Callers add that view with lp()
 * parameters. The time formatters turn whole seconds into labels, and videoTile uses them for its
 * remaining-time text.
 */
package net.dranolia.phone

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import net.dranolia.core.Video

// ── helpers ────────────────────────────────────────────────────────────
fun Context.dp(v: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
/**
 * Keeps the fractional pixels that dp() truncates. At density 1.5, dp(3) gives 4 while dpf(3f)
 * gives 4.5, so radii, strokes and shadows use this form.
 */
fun Context.dpf(v: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

fun Context.vbox(gap: Int = 0): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // Spacing comes from a transparent divider shown only between children, so no gap appears
    // before the first child or after the last one.
    if (gap > 0) { showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE; dividerDrawable = spacer(gap, 0) }
}
fun Context.hbox(gap: Int = 0): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    if (gap > 0) { showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE; dividerDrawable = spacer(0, gap) }
}
/**
 * Both sizes are in dp. Colour 0 is fully transparent, so the divider takes up space but draws
 * nothing.
 */
private fun Context.spacer(h: Int, w: Int) = GradientDrawable().apply { setSize(dp(w), dp(h)); setColor(0) }

/**
 * Bold is applied on top of the current typeface, so the default family is kept.
 */
fun Context.text(s: CharSequence, size: Float = 15f, color: Int = C.TEXT, bold: Boolean = false) =
    TextView(this).apply { text = s; textSize = size; setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD) }

val DISPLAY: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
fun Context.heading(s: String, size: Float = 30f): TextView =
    TextView(this).apply {
        text = s.uppercase(); textSize = size; setTextColor(C.TEXT)
        // The line-spacing multiplier below 1 pulls wrapped heading lines closer together.
        typeface = DISPLAY; letterSpacing = 0.01f; setLineSpacing(0f, 0.92f)
    }

fun Context.kicker(s: String, color: Int = C.RED_SOFT): TextView =
    text(s.uppercase(), 11f, color, true).apply { letterSpacing = 0.16f }

/**
 * The stroke is drawn only for a positive width. With stroke 0, strokeColor is ignored.
 */
fun rounded(color: Int, radius: Float, stroke: Int = 0, strokeColor: Int = 0) =
    GradientDrawable().apply { setColor(color); cornerRadius = radius; if (stroke > 0) setStroke(stroke, strokeColor) }

fun Context.button(label: String, style: String = "lime", onClick: () -> Unit): TextView = TextView(this).apply {
    text = label; textSize = 16f; gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD)
    minHeight = dp(50); setPadding(dp(16), dp(12), dp(16), dp(12))
    // An unrecognised style sets no background and leaves the default text colour. The view is
    // still clickable and still gets the ripple.
    when (style) {
        "lime" -> { background = rounded(C.LIME, dpf(8f)); setTextColor(C.BG) }
        "outline" -> { background = rounded(0, dpf(8f), dp(1), Color.parseColor("#4A4A50")); setTextColor(C.TEXT); textSize = 15f }
        "ghost" -> { background = rounded(Color.parseColor("#24FFFFFF"), dpf(8f)); setTextColor(Color.WHITE); textSize = 15f }
        "danger" -> { background = rounded(0, dpf(8f), dp(1), Color.parseColor("#4A4A50")); setTextColor(C.RED_SOFT); textSize = 15f }
    }
    isClickable = true; isFocusable = true
    // The white rounded mask, with the same 8dp radius as the backgrounds, only bounds the ripple
    // to the rounded shape. With null content, nothing else is drawn in the foreground.
    foreground = RippleDrawable(ColorStateList.valueOf(Color.parseColor("#33FFFFFF")), null, rounded(Color.WHITE, dpf(8f)))
    setOnClickListener { onClick() }
}

/**
 * inputType flags, passed unchanged to field().
 */
const val EMAIL = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
const val PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
const val NAME = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
fun Context.field(hint: String, type: Int): EditText =
    EditText(this).apply {
        setSingleLine(true); this.hint = hint; inputType = type
        typeface = Typeface.DEFAULT; textSize = 16f; setTextColor(C.TEXT); setHintTextColor(C.DIM)
        // A 1dp stroke is drawn around the panel fill with the same 8dp radius as the buttons.
        background = rounded(C.PANEL, dpf(8f), dp(1), Color.parseColor("#34343A"))
        setPadding(dp(14), dp(15), dp(14), dp(15))
    }

fun Context.badge(label: String): TextView? {
    // Returning null lets callers skip the badge with ?.let, as videoTile does.
    if (label.isEmpty()) return null
    // The match is exact and case-sensitive, so only "PREMIUM" gets the gold fill with dark text.
    val gold = label == "PREMIUM"
    return text(label, 10f, if (gold) Color.parseColor("#1A1405") else Color.WHITE, true).apply {
        letterSpacing = 0.08f; setPadding(dp(7), dp(2), dp(7), dp(2))
        background = rounded(if (gold) C.GOLD else Color.parseColor("#24FFFFFF"), dpf(3f))
    }
}

val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
/**
 * Defaults are full width, wrapped height and no weight. The block lets callers set gravity or
 * margins inline, as errorBox does.
 */
fun lp(w: Int = MATCH, h: Int = WRAP, weight: Float = 0f, block: LinearLayout.LayoutParams.() -> Unit = {}) =
    LinearLayout.LayoutParams(w, h, weight).apply(block)

// ── screens ────────────────────────────────────────────────────────────
/** Centered indeterminate spinner in the accent colour. */
fun Context.spinner(): FrameLayout = FrameLayout(this).apply {
    addView(ProgressBar(context).apply {
        // The bar is 40dp square and centred in its frame.
        isIndeterminate = true; indeterminateTintList = ColorStateList.valueOf(C.LIME)
    }, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
}

fun Context.errorBox(msg: String, retry: () -> Unit): LinearLayout = vbox(14).apply {
    gravity = Gravity.CENTER; setPadding(dp(32), dp(32), dp(32), dp(32))
    addView(text(msg, 15f, C.MUTED).apply { gravity = Gravity.CENTER })
    // The button wraps its label and is centred, instead of stretching across the column.
    addView(button("Try again", "outline", retry), lp(WRAP, WRAP) { gravity = Gravity.CENTER_HORIZONTAL })
}

/** A rounded, center-cropped thumbnail loaded at the given px width. */
fun Context.thumb(url: String?, widthPx: Int): ImageView = ImageView(this).apply {
    scaleType = ImageView.ScaleType.CENTER_CROP
    setBackgroundColor(C.TILE); clipToOutline = true
    // The outline is read from the view's current size each time it is requested, so the 6dp
    // rounding follows resizes. Together with clipToOutline, this clips the image to those
    // corners.
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(v: View, o: Outline) = o.setRoundRect(0, 0, v.width, v.height, dpf(6f))
    }
    Images.load(this, url, widthPx)
}

/** "1:23" or "1:02:11" from whole seconds. */
fun fmtTime(sec: Int): String {
    // For example, 3731 gives h=1, m=2, s=11, so "1:02:11", while 83 gives "1:23".
    val h = sec / 3600; val m = sec % 3600 / 60; val s = sec % 60
    return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
}

/** "2 hr 20 min", rounded to the nearest minute. */
fun fmtLength(sec: Int): String {
    if (sec <= 0) return ""
    // Adding 30 before the division rounds half up: 89 s becomes 1 min, 90 s becomes 2 min, and
    // anything under 30 s gives "0 min".
    val totalMin = (sec + 30) / 60
    val h = totalMin / 60; val m = totalMin % 60
    return if (h > 0) "$h hr $m min" else "$m min"
}

/** One grid cell: thumbnail (with progress bar), then title, then meta.
 *  `widthDp` is the cell's width; the thumbnail is fetched at that size. */
fun Context.videoTile(v: Video, widthDp: Int, onClick: (Video) -> Unit): View {
    val wPx = dp(widthDp)
    val inner = vbox(6)
    val frame = FrameLayout(this)
    // The thumbnail is 16:9 at the cell width, so 320 px wide gives 180 px tall.
    frame.addView(thumb(v.thumb, wPx), FrameLayout.LayoutParams(MATCH, wPx * 9 / 16))
    // Progress is used as a fraction of the thumbnail width. At 0.5 on 320 px, a 3dp bar 160 px
    // long sits at the bottom. Values up to 0.02 draw no bar.
    if (v.progress > 0.02f) {
        frame.addView(View(this).apply { setBackgroundColor(C.LIME) },
            FrameLayout.LayoutParams((wPx * v.progress).toInt(), dp(3), Gravity.BOTTOM))
    }
    badge(v.badge)?.let { b ->
        frame.addView(b, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.START).apply { setMargins(dp(6), dp(6), 0, 0) })
    }
    // Every child gets the same pixel width, so the title and meta wrap and ellipsize at the
    // thumbnail's edge.
    inner.addView(frame, lp(wPx, WRAP))
    inner.addView(text(v.title, 13f, C.TEXT, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END },
        lp(wPx, WRAP))
    // Remaining time replaces meta only when position is positive and below runtime. With runtime
    // 5400 and position 1800, this gives "1 hr 0 min left".
    val meta = if (v.position > 0 && v.runtime > v.position) fmtLength(v.runtime - v.position) + " left" else v.meta
    // An empty or blank meta adds no row, so the tile ends after the title.
    if (meta.isNotBlank()) {
        inner.addView(text(meta, 12f, C.MUTED, false).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
            lp(wPx, WRAP))
    }
    // The whole column, not only the thumbnail, receives the click.
    inner.isClickable = true; inner.isFocusable = true
    inner.setOnClickListener { onClick(v) }
    return inner
}
