package net.dranolia.phone

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.WindowInsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.dranolia.core.ApiException

/** Shared plumbing: a cancelable scope, error alerts, external links. */
abstract class BaseActivity : Activity() {
    val scope = MainScope()

    override fun onDestroy() {
        // Cancelled before super so pending loads never touch a destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    /** Inset types the window content is padded by on API 35+, where
     *  content is laid out edge-to-edge under the system bars, the
     *  display cutout and the IME. */
    protected open fun insetTypes(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets.Type.systemBars() or
                WindowInsets.Type.displayCutout() or
                WindowInsets.Type.ime()
        } else {
            // The Type constants need API 30; this value is only read on API 35+.
            0
        }

    private var insetsHooked = false

    // Hooks the insets listener once, the first time content is set.
    override fun onContentChanged() {
        super.onContentChanged()
        if (insetsHooked || Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        insetsHooked = true
        // The flag is already set, so a missing content view is never retried.
        val host = findViewById<View>(android.R.id.content) ?: return
        host.setOnApplyWindowInsetsListener { v, ins ->
            val insets = ins.getInsets(insetTypes())
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            // Unconsumed insets still reach child views.
            ins // passed on unconsumed
        }
        // Forces a dispatch now, since insets may already have been applied.
        host.requestApplyInsets()
    }

    /** Runs `block` in [scope]. An [ApiException] from a signed-out session
     *  goes to sign-in (unless this is the sign-in screen); any other goes
     *  to `onError`. */
    fun load(onError: (String) -> Unit = { alert(it) }, signInScreen: Boolean = false, block: suspend () -> Unit): Job = scope.launch {
        try {
            block()
        } catch (e: ApiException) {
            if (e.signedOut && !signInScreen) goToSignIn() else onError(e.message)
        }
    }

    /** A message that waits for a tap; `then` runs on OK or cancel. */
    fun alert(msg: String, title: String? = null, then: () -> Unit = {}) {
        if (isFinishing) return // no dialog on a finishing activity

        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .apply { title?.let(::setTitle) }
            .setMessage(msg)
            .setPositiveButton("OK") { _, _ -> then() }
            .setOnCancelListener { then() } // back-button counts too
            .show()
    }

    /**
     * runCatching returns a failed Result instead of crashing when no app handles the link.
     */
    fun openSite(path: String) = runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$SITE$path")))
    }
}
