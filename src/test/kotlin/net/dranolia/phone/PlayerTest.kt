/*
 * Runs the player against a served video with chapters, a playable clip and a beat endpoint, then
 * moves playback on with play(n). It checks the resume point, the watermark, chapter seeking, the
 * seconds reported by beats, the preview stop, the trial cap, the idle pause, sign-out on 401 and
 * the end of the clip. watch() sets up the answers, starts the activity and waits for its player.
 */
package net.dranolia.phone

import android.app.AlertDialog
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import net.dranolia.core.WatchSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PlayerTest : ServerTest() {
    /**
     * Collects requests across calls to beats; each pass of its waitFor adds what requests()
     * returns.
     */
    private val seen = mutableListOf<Pair<String, org.json.JSONObject>>()

    /**
     * play is a raw JSON fragment added to the clip's answer; a start of -1 is passed when no
     * resume point is given.
     */
    private fun watch(play: String, clip: Int = 3600, beat: String = """{"ok":true}""", start: Int = -1): PlayerActivity {
        signIn()
        answer("video/s") { """{"ok":true,"video":${video("s", CHAPTERS)}}""" }
        answer("beat") { beat }
        playable("s", clip, play)
        val a = Robolectric.buildActivity(PlayerActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            PlayerActivity::class.java).putExtra("slug", "s").putExtra("start", start)).setup().get()
        waitFor { a.player() != null }
        return a
    }

    /** The deltas of the first [n] beats that reached the server. */
    private fun beats(n: Int): List<Int> {
        waitFor { seen += requests(); seen.count { it.first == "beat" } >= n }
        return seen.filter { it.first == "beat" }.map { it.second.getInt("delta") }
    }

    private fun dialogTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() }

    @Test fun startsAtTheResumePointWithWatermarkAndChapterSheet() {
        val a = watch(""","watermark":{"viewer_id":"viewer-9"}""", start = 120)
        val p = a.player()!!
        // A start of 120 puts the player at 120 seconds, already playing.
        assertEquals(120L, p.currentPosition / 1000)
        assertTrue(p.isPlaying)
        val mark = views(a.window.decorView).filterIsInstance<WatermarkView>().single()
        assertEquals(View.VISIBLE, mark.visibility)
        assertTrue("viewer-9" in texts(mark))
        waitFor { "TITLE S" in a.texts() }
        a.click("Chapters")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        // Item 1 is Main event, which begins at 300 seconds.
        assertEquals(300L, p.currentPosition / 1000)
    }

    @Test fun beatsGoOutInWholeSecondsWithTheRestKept() {
        val p = watch(""","beat_every":2""").player()!!
        play(3)
        // With beat_every 2, the first beat after 3 seconds carries a delta of 2.
        assertEquals(listOf(2), beats(1))
        // Two half-second steps back: each tick then counts only 500 ms.
        p.seekTo(p.currentPosition - 500); play(3)
        p.seekTo(p.currentPosition - 500); play(2)
        // Part seconds are carried over, so the later beats still report 2 each; every beat names
        // video id 7, from the fixture.
        assertEquals(listOf(2, 2, 2), beats(3))
        assertTrue(seen.filter { it.first == "beat" }.all { it.second.getInt("video") == 7 })
    }

    @Test fun aPreviewStopsAtStopAtWithItsDialog() {
        val a = watch(""","stop_at":5""")
        play(4)
        assertNull(dialogTitle())
        play(1)
        assertEquals("That's the end of the free part", dialogTitle())
        assertFalse(a.player()!!.isPlaying)
        // The preview stops at stop_at 5 and one beat goes out with delta 4, one less than the
        // stop point.
        assertEquals(5, beats(1).single() + 1)
    }

    @Test fun aRefusedBeatPausesWithTheTrialDialog() {
        val a = watch(""","beat_every":2""", beat = """{"ok":true,"trial_cap":true}""")
        play(3)
        waitFor { dialogTitle() != null }
        assertEquals("You've used your trial watching hours", dialogTitle())
        assertFalse(a.player()!!.isPlaying)
    }

    @Test fun noTouchForTheIdleLimitPausesAndAsks() {
        // A huge beat interval keeps beats out of the way, and a clip three idle limits long
        // cannot end first.
        val a = watch(""","beat_every":100000""", clip = 3 * WatchSession.IDLE_LIMIT)
        play(WatchSession.IDLE_LIMIT - 1)
        val now = SystemClock.uptimeMillis()
        // The touch restarts the idle count, so another IDLE_LIMIT − 1 seconds raise nothing and
        // one more second raises the dialog.
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        play(WatchSession.IDLE_LIMIT - 1)
        assertNull(dialogTitle())
        play(1)
        assertEquals("Still watching?", dialogTitle())
        assertFalse(a.player()!!.isPlaying)
        // Answering yes resumes playback.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { a.player()!!.isPlaying }
    }

    @Test fun aSignedOutBeatGoesToSignIn() {
        val a = watch(""","beat_every":2""")
        // The 401 answer replaces the earlier beat answer after the player has started.
        answer("beat", 401) { "" }
        play(3)
        waitFor { a.isFinishing }
        assertEquals("", a.app.tokens.token)
        // Sign-in is started with signed_out true, which makes its page show the session-ended
        // notice.
        assertTrue(a.startedFresh(SignInActivity::class.java).getBooleanExtra("signed_out", false))
    }

    @Test fun theEndOfTheClipClosesThePlayer() {
        val a = watch("", clip = 3)
        // Advances one second at a time until the 3-second clip ends and the activity finishes.
        waitFor { play(1); a.isFinishing }
        assertFalse(a.player()!!.isPlaying)
    }
}
