/*
 * Opens the show page for slug s with the video JSON varied through extra fields. It checks the
 * play button's label and target, the messages for each access state, the preview's chapter
 * handling and sign-out on 401. CHAPTERS is shared with PlayerTest.
 */
package net.dranolia.phone

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Three chapters at 0, 300 and 600 seconds; it is used as an extra, so it starts with a comma.
 */
const val CHAPTERS = ""","chapters":[{"t":0,"title":"Opening"},{"t":300,"title":"Main event"},{"t":600,"title":"Aftermath"}]"""

@RunWith(RobolectricTestRunner::class)
class ShowTest : ServerTest() {
    private fun open() = Robolectric.buildActivity(ShowActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ShowActivity::class.java).putExtra("slug", "s")).setup().get()

    private fun show(extra: String): ShowActivity {
        signIn()
        answer("video/s") { """{"ok":true,"video":${video("s", extra)}}""" }
        val a = open()
        waitFor { "TITLE S" in a.texts() }
        return a
    }

    @Test fun playOpensThePlayerFromTheStart() {
        val a = show("")
        a.click("▶  Play")
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component!!.className)
        // Play with no position starts the player at 0.
        assertEquals(listOf("s", 0), listOf(next.getStringExtra("slug"), next.getIntExtra("start", -1)))
    }

    @Test fun theAccessStates() {
        // Resume shows only for a position far enough from both ends: 100 s shows Resume from
        // 1:40, while 15 s and 3575 s of the 3600 s runtime show Play.
        val cases = mapOf(
            ""","position":100""" to "▶  Resume from 1:40",
            ""","position":15""" to "▶  Play",
            ""","position":3575""" to "▶  Play",
            ""","can_play":false,"access":"confirm_email"""" to "Confirm your email to start watching",
            ""","can_play":false,"access":"trial_cap"""" to "You've used your trial watching hours",
            ""","can_play":false,"access":"premium"""" to "This show is for Premium members",
        )
        // The extra fragment is the assertion message, so a failing case names itself.
        cases.forEach { (extra, shown) -> assertTrue(extra, shown in show(extra).texts()) }
        // A show locked to Premium has no Play button.
        assertFalse("▶  Play" in show(""","can_play":false,"access":"premium"""").texts())
    }

    @Test fun aPreviewOffersTheFreePartAndLeavesOutLaterChapters() {
        // preview_until 600 drops the chapter that starts at 600, marks Main event, which holds
        // position 400, as watching, and offers no resume.
        val texts = show(""","access":"preview","preview_until":600,"position":400$CHAPTERS""").texts()
        assertTrue(texts.containsAll(listOf("▶  Watch the free part", "The full show is for Premium members", "Opening", "Main event · watching")))
        assertFalse("Aftermath" in texts)
        assertFalse(texts.any { it.startsWith("▶  Resume") })
        // Without a preview, all three chapters are listed.
        assertTrue("Aftermath" in show(CHAPTERS).texts())
    }

    @Test fun aSignedOutLoadGoesToSignInSayingSo() {
        signIn()
        answer("video/s", 401) { """{"ok":false,"error":"signed_out"}""" }
        val a = open()
        // A 401 on load clears the token and finishes the page.
        waitFor { a.isFinishing }
        assertEquals("", a.app.tokens.token)
        val next = a.startedFresh(SignInActivity::class.java)
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, next).setup().get()
        // Sign-in built from the started intent shows the session-ended notice.
        assertTrue("Your session ended. Please sign in again." in signIn.texts())
    }
}
