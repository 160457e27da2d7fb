/*
 * Runs the permanent account deletion: a non-empty password opens a confirm dialog, and only that
 * dialog's Delete action sends the request. The busy flag, the go button and the status text are
 * local to onCreate and shared by the click handler and the load callbacks. While a request runs,
 * busy blocks repeat taps, and only the failure callback clears it. On success the stored tokens
 * are cleared, and sign-in replaces the whole task, carrying the deleted flag and the server's
 * notice.
 */
package net.dranolia.phone

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.ScrollView
import android.widget.TextView

/**
 * Permanent account deletion. It is irreversible, so it asks for the password
 * and a confirmation before anything runs.
 */
class DeleteAccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val password = field("Your password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val status = text("", 14f, C.RED_SOFT)
        var busy = false
        // This is declared before it is assigned so the click handler built inside the button call
        // can relabel its own button.
        lateinit var go: TextView

        go = button("Delete my account", "danger") {
            // Set in the dialog's Delete action, so a second tap while a request is running does
            // nothing.
            if (busy) return@button
            // Only emptiness is checked here; the typed text is sent to deleteAccount unchanged.
            if (password.text.isEmpty()) { status.text = "Enter your password to confirm."; return@button }

            AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Delete your account for good?")
                .setMessage("This can't be undone.")
                .setPositiveButton("Delete") { _, _ ->
                    busy = true; go.text = "Deleting…"; status.text = ""
                    // The first lambda receives a message on failure, shows it, and restores busy
                    // and the label so another attempt can run; success never resets them because
                    // the activity finishes.
                    load({ status.text = it; busy = false; go.text = "Delete my account" }, true) {
                        val notice = app.api.deleteAccount(password.text.toString())
                        // If deleteAccount throws, this line is never reached and the stored
                        // tokens stay.
                        app.tokens.clear()
                        // The tokens are gone, so return to sign-in and say so.
                        startActivity(Intent(this@DeleteAccountActivity, SignInActivity::class.java)
                            .putExtra("deleted", true)
                            .putExtra("notice", notice)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        // CLEAR_TASK plus finish leave no screen of the deleted account to go back
                        // to.
                        finish()
                    }
                }
                .setNegativeButton("Keep my account", null)
                .show()
        }

        val content = vbox(12).apply { setPadding(dp(16), dp(16), dp(16), dp(32)) }
        content.addView(backButton().apply { background = null }, lp(dp(44), dp(44)))

        content.addView(heading("Delete account", 30f))
        content.addView(text(
            "This permanently deletes your Bluefern Cinema account on every device and on the website.",
            15f, C.TEXT).apply { setLineSpacing(0f, 1.15f) })

        content.addView(text("What happens", 15f, Color.WHITE, true), lp().apply { topMargin = dp(6) })
        fun bullet(s: String) = text("•  $s", 14f, C.MUTED).apply { setLineSpacing(0f, 1.15f) }
        content.addView(bullet("Your name, email, password, watch history and devices are erased, and you're signed out everywhere."))
        content.addView(bullet("A membership paid on the website is cancelled right away, with no refund for the rest of the month or year."))
        content.addView(bullet("Memberships through Roku or Amazon must be cancelled there."))
        content.addView(bullet("Your comments stay up, shown as \"Deleted fan\"."))
        content.addView(bullet("Payment records we must keep for tax law are kept, without your name."))

        content.addView(password, lp().apply { topMargin = dp(10) })
        content.addView(status)
        content.addView(go)
        content.addView(text("Changed your mind? Just go back.", 13f, C.DIM)
            .apply { gravity = Gravity.CENTER })

        setContentView(ScrollView(this).apply { addView(content) })
    }
}
