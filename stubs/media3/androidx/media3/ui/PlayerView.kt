// Stand-in for androidx.media3 (not served here): a plain view that holds the player and shows
// no video and no controls.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player

/**
 * Keeps the player and display settings in plain fields; the button, shutter and listener setters
 * ignore their arguments, unlike media3's PlayerView, which applies them.
 */
class PlayerView(context: Context) : FrameLayout(context) {
    fun interface ControllerVisibilityListener {
        fun onVisibilityChanged(visibility: Int)
    }

    var player: Player? = null
    var useController = true
    var resizeMode = 0
    var controllerShowTimeoutMs = 5000

    init {
        addView(FrameLayout(context).apply { id = R.id.exo_content_frame }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setShowNextButton(show: Boolean) {}
    fun setShowPreviousButton(show: Boolean) {}
    fun setShowFastForwardButton(show: Boolean) {}
    fun setShowRewindButton(show: Boolean) {}
    fun setShutterBackgroundColor(color: Int) {}
    fun setControllerVisibilityListener(listener: ControllerVisibilityListener?) {}
}

object AspectRatioFrameLayout {
    const val RESIZE_MODE_ZOOM = 4
}

object R {
    object id {
        const val exo_content_frame = 0x7f0b0001
    }
}
