package net.dranolia.phone

import android.app.Activity
import android.content.Intent

val Activity.app get() = application as App

/** Clears the stored session and restarts at sign-in in a fresh task. */
fun Activity.goToSignIn() {
    app.tokens.clear()
    startActivity(
        Intent(this, SignInActivity::class.java)
            .putExtra("signed_out", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
    finish()
}
