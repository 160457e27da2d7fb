/*
 * Builds the sign-in screens in code inside one scrolling vertical container, and moves between
 * pages by clearing that container rather than opening new activities. page() empties the
 * container and adds the logo, the title and any notice from the launching intent, then hands back
 * an unplaced status line. Each page adds its own fields and buttons. submit runs an api call
 * through load, and a success calls signedIn, which replaces the whole task with MainActivity. The
 * code page keeps its polling job in a field so that building any other page cancels it.
 */
package net.dranolia.phone

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Sign in with email and password, create an account, or sign in with a code approved on the
 * website. Each way is a page of its own; a success opens [MainActivity] in a fresh task.
 */
class SignInActivity : BaseActivity() {
    /**
     * The one container every page draws into; page() empties it first, so only one page's views
     * exist at a time.
     */
    private lateinit var content: LinearLayout
    /**
     * Job of the code page's polling loop. It is replaced each time code() runs and cancelled by
     * page(), so leaving the page stops the polls.
     */
    private var polling: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = vbox(12).apply { setPadding(dp(24), dp(40), dp(24), dp(32)) }
        setContentView(ScrollView(this).apply { addView(content) })
        // Sign in is the first page. page() reads the intent each time, so a notice passed in
        // stays on every page built later.
        signIn()
    }

    /** Clears the screen for a page and returns its status line, which the caller places. */
    private fun page(title: String): TextView {
        // Leaving the code page stops its polling.
        polling?.cancel()
        content.removeAllViews()
        content.addView(ImageView(this).apply { setImageResource(R.drawable.logo_iu); adjustViewBounds = true }, lp(dp(120), WRAP))
        content.addView(heading(title, 30f))
        // The deleted flag is checked before signed_out, and its text comes from the notice extra.
        // A missing notice becomes empty, so nothing is shown.
        val notice = when {
            intent.getBooleanExtra("deleted", false) -> intent.getStringExtra("notice").orEmpty()
            intent.getBooleanExtra("signed_out", false) -> "Your session ended. Please sign in again."
            else -> ""
        }
        if (notice.isNotBlank()) content.addView(text(notice, 14f, C.MUTED).apply { setLineSpacing(0f, 1.15f) })
        // The status line starts empty and red. It is returned unattached so that each page can
        // place it below its own fields.
        return text("", 14f, C.RED_SOFT)
    }

    /** A button whose [call] runs through load; a second tap while it runs does nothing. An
     *  empty field is caught by [missing] before any call. */
    private fun submit(label: String, busyLabel: String, status: TextView, missing: () -> String?, call: suspend () -> Unit): TextView {
        // busy belongs to this one button's closure. Only the error callback clears it; on success
        // the activity finishes, so it never needs resetting.
        var busy = false
        // lateinit because the click lambda changes the label of the button that is still being
        // created.
        lateinit var go: TextView
        go = button(label) {
            if (busy) return@button
            missing()?.let { status.text = it; return@button }
            busy = true; go.text = busyLabel; status.text = ""
            // signedIn follows call in the same block, so it runs only if call returns. The first
            // callback puts the error text in the status line, clears busy and restores the label,
            // which allows another tap.
            load({ status.text = it; busy = false; go.text = label }, true) { call(); signedIn() }
        }
        return go
    }

    private fun signedIn() {
        // The new task with the old one cleared means Back from the main screen does not return to
        // sign-in.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun signIn() {
        val status = page("Sign in")
        val email = field("Email", EMAIL)
        val password = field("Password", PASSWORD)
        content.addView(email); content.addView(password); content.addView(status)
        content.addView(submit("Sign in", "Signing in…", status,
            { if (email.text.isBlank() || password.text.isEmpty()) "Enter your email and password." else null }) {
            app.api.login(email.text.toString().trim(), password.text.toString())
        })
        content.addView(button("Sign in with a code", "outline") { code() })
        content.addView(button("Create an account", "ghost") { signUp() })
    }

    private fun signUp() {
        val status = page("Create an account")
        val name = field("Your name", NAME)
        val email = field("Email", EMAIL)
        val password = field("Password", PASSWORD)
        content.addView(name); content.addView(email); content.addView(password); content.addView(status)
        content.addView(submit("Create account", "Creating…", status, {
            if (name.text.isBlank() || email.text.isBlank() || password.text.isEmpty()) "Fill in your name, email and password." else null
        }) {
            app.api.signup(name.text.toString().trim(), email.text.toString().trim(), password.text.toString())
        })
        content.addView(button("I have an account", "ghost") { signIn() })
    }

    private fun code() {
        val status = page("Sign in with a code")
        val where = text("Getting a code…", 15f, C.TEXT).apply { setLineSpacing(0f, 1.15f) }
        val shown = heading("", 44f).apply { gravity = Gravity.CENTER; letterSpacing = 0.2f }
        // Hidden until the code request fails or the code expires. Tapping it rebuilds the page,
        // and page() cancels the old poll first.
        val again = button("Get a new code", "outline") { code() }.apply { visibility = View.GONE }
        content.addView(where); content.addView(shown); content.addView(status); content.addView(again)
        content.addView(button("Sign in with email", "ghost") { signIn() })
        // The error callback also shows the new-code button, so a failed request leaves a way to
        // retry.
        polling = load({ status.text = it; again.visibility = View.VISIBLE }, true) {
            val c = app.api.newCode()
            where.text = "Go to ${c.url} on your phone or computer, sign in there and enter this code:"
            shown.text = c.code
            var waited = 0
            while (true) {
                // It waits one interval before each poll and counts the time it waited. With
                // interval 5 and expiresIn 12 it polls at 5, 10 and 15 seconds, then stops because
                // 15 ≥ 12.
                delay(c.interval * 1000L); waited += c.interval
                // A non-null poll result means the code was approved. return@load leaves both the
                // loop and the block through signedIn.
                if (app.api.pollCode(c) != null) return@load signedIn()
                if (waited >= c.expiresIn) break
            }
            status.text = "That code expired."; again.visibility = View.VISIBLE
        }
    }
}
