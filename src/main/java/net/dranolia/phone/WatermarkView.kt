/*
 * Draws a watermark overlay over other content. show() stores the watermark in wm, sets up the
 * logo and label, and positions the logo. It then starts a main-thread runnable that keeps moving
 * the label. Size changes re-place the logo and move the label again, and detaching stops the
 * runnable. The overlay does not take clicks or focus.
 */
package net.dranolia.phone

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.random.Random
import net.dranolia.core.Watermark

/** Overlay with two children: a logo ImageView pinned to a corner, and a
 *  faint viewer-id label that hops to a random position every 120s.
 *
 *  `show()` replaces the current watermark; passing null hides the view.
 */
class WatermarkView(c: Context) : FrameLayout(c) {
    private val logo = ImageView(c).apply {
        adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER
    }
    private val viewer = TextView(c).apply {
        // The label is drawn at 10% opacity with a black shadow offset 1dp downward.
        setTextColor(Color.WHITE); textSize = 13f; alpha = 0.1f
        setShadowLayer(context.dpf(2f), 0f, context.dpf(1f), Color.BLACK)
    }
    private val handler = Handler(Looper.getMainLooper())
    private var wm: Watermark? = null
    private val mover = object : Runnable {
        // Each run re-posts itself. The chain ends only when removeCallbacks runs in show() or
        // onDetachedFromWindow().
        override fun run() { moveViewer(); handler.postDelayed(this, 120_000L) }
    }

    init {
        isClickable = false
        isFocusable = false
        // The zero height is a placeholder. placeLogo() replaces these params once a watermark
        // exists.
        addView(logo, LayoutParams(LayoutParams.WRAP_CONTENT, 0))
        addView(viewer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        visibility = GONE
    }

    fun show(w: Watermark?) {
        wm = w
        // Clearing pending runs first means repeated show() calls never leave two move loops
        // running.
        handler.removeCallbacks(mover)
        if (w == null) { visibility = GONE; return }
        visibility = VISIBLE
        if (w.logo != null) { logo.visibility = VISIBLE; logo.alpha = w.opacity; Images.load(logo, w.logo, 600) }
        else logo.visibility = GONE
        viewer.text = w.viewerId ?: ""
        viewer.visibility = if (w.viewerId.isNullOrEmpty()) GONE else VISIBLE
        placeLogo()
        // The first move happens on the next looper turn, then every 120 s after that.
        if (viewer.visibility == VISIBLE) handler.post(mover)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // The move is deferred with post, so it runs after this size callback returns.
        placeLogo(); post { moveViewer() }
    }

    private fun placeLogo() {
        val w = wm ?: return
        // Padding is 4% of the height with an 8dp floor, so a 1000 px height gives 40 px.
        val pad = (height * 0.04f).toInt().coerceAtLeast(context.dp(8))
        // With heightFraction 0.1 at 1000 px, the logo is 100 px tall, with a 16dp minimum. Width
        // then wraps to the image through adjustViewBounds.
        val maxH = (height * w.heightFraction).toInt().coerceAtLeast(context.dp(16))
        logo.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, maxH).apply {
            gravity = when (w.corner) {
                "tl" -> Gravity.TOP or Gravity.START
                "tr" -> Gravity.TOP or Gravity.END
                "bl" -> Gravity.BOTTOM or Gravity.START
                else -> Gravity.BOTTOM or Gravity.END
            }
            setMargins(pad, pad, pad, pad)
        }
    }

    private fun moveViewer() {
        // Skips the move while the label is hidden or before the view has been laid out.
        if (viewer.visibility != VISIBLE || width == 0) return
        // Minimum sizes stand in for a label that has not been measured yet.
        val vw = viewer.width.coerceAtLeast(context.dp(60)); val vh = viewer.height.coerceAtLeast(context.dp(18))
        // The bound is kept at 1 or more because nextInt(0, 0) throws. If the label is wider than
        // the view, its offset stays 0.
        viewer.translationX = Random.nextInt(0, (width - vw).coerceAtLeast(1)).toFloat()
        viewer.translationY = Random.nextInt(0, (height - vh).coerceAtLeast(1)).toFloat()
    }

    override fun onDetachedFromWindow() { handler.removeCallbacks(mover); super.onDetachedFromWindow() }
}
