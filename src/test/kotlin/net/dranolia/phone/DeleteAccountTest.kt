/*
 * Drives the delete-account screen: a typed password, the delete button and its confirm dialog.
 * The screen is created lazily so that the sign-in and any server answer set by a test come before
 * the activity starts. The cases are an empty password, a refused password that keeps the token,
 * and a deletion that clears the token and hands the notice to sign-in.
 */
package net.dranolia.phone

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DeleteAccountTest : ServerTest() {
    /**
     * Lazy, so the activity starts on first use, after the test has set its answers.
     */
    private val screen by lazy { signIn(); Robolectric.buildActivity(DeleteAccountActivity::class.java).setup().get() }

    private fun delete(password: String) {
        screen.fill(password)
        screen.click("Delete my account")
        // Taps the positive button of the dialog that the delete button opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun anEmptyPasswordIsCaught() {
        screen.click("Delete my account")
        assertTrue("Enter your password to confirm." in screen.texts())
        // An empty password is reported on screen and no dialog opens.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun aRefusedPasswordShowsTheMessageAndKeepsTheToken() {
        answer("account/delete", 403) { """{"ok":false,"error":"bad_password","message":"That password isn't right."}""" }
        delete("wrong")
        waitFor { "That password isn't right." in screen.texts() }
        // t is the token signIn() stored; a refused delete leaves it unchanged.
        assertEquals("t", screen.app.tokens.token)
        assertTrue("Delete my account" in screen.texts())
    }

    @Test fun aDeletionOpensSignInWithTheNotice() {
        answer("account/delete") { """{"ok":true,"notice":"Your account is gone."}""" }
        delete("secret")
        waitFor { screen.isFinishing }
        assertEquals("", screen.app.tokens.token)
        val sent = requests().single().second
        // The one request body carries the typed password and the literal confirm word DELETE.
        assertEquals(listOf("secret", "DELETE"), listOf(sent.getString("password"), sent.getString("confirm")))
        val next = screen.startedFresh(SignInActivity::class.java)
        // A sign-in screen built from the intent that was started shows the notice the server
        // sent.
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, next).setup().get()
        assertTrue("Your account is gone." in signIn.texts())
    }
}
