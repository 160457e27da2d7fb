/*
 * Tests the vertical reel pager with three reels placed in ReelList.items, each with a playable
 * clip, opened at index 0. touch sends a down and an up on the root view. A drag upward moves to
 * the next reel, a drag downward moves to the previous one, and a touch that does not move toggles
 * pause.
 */
package net.dranolia.phone

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import net.dranolia.core.Video
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReelsTest : ServerTest() {
    private fun reels(clip: Int = 60): ReelsActivity {
        signIn()
        // The list comes from the shared ReelList.items; the intent carries only the start index.
        ReelList.items = (1..3).map { Video.from(JSONObject(video("r$it", ""","vertical":true"""))) }
        (1..3).forEach { playable("r$it", clip) }
        answer("beat") { """{"ok":true}""" }
        val a = Robolectric.buildActivity(ReelsActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            ReelsActivity::class.java).putExtra("index", 0)).setup().get()
        waitFor { a.player() != null }
        return a
    }

    private fun ReelsActivity.touch(fromY: Float, toY: Float) {
        val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val t = SystemClock.uptimeMillis()
        // Both events share one down time; the up comes 100 ms later at the target y.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, fromY, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200f, toY, 0))
    }

    @Test fun swipesMoveBetweenReels() {
        val a = reels()
        assertTrue("1 of 3 · swipe up for the next one" in a.texts())
        // From 400 to 100 is an upward drag, which moves to the next reel.
        a.touch(400f, 100f)
        waitFor { a.player() != null }
        assertTrue(a.texts().containsAll(listOf("Title r2", "2 of 3 · swipe up for the next one")))
        a.touch(100f, 400f)
        assertTrue("Title r1" in a.texts())
        a.touch(100f, 400f)   // nothing before the first
        assertTrue("Title r1" in a.texts())
    }

    @Test fun aTapPausesAndResumes() {
        val a = reels()
        val p = a.player()!!
        // A touch that starts and ends at the same y pauses, and the same touch again resumes.
        a.touch(300f, 300f)
        assertFalse(p.isPlaying)
        // A pause mark is among the texts while paused.
        assertTrue("❚❚" in a.texts())
        a.touch(300f, 300f)
        assertTrue(p.isPlaying)
    }

    @Test fun theEndOfAReelPlaysTheNext() {
        val a = reels(clip = 2)
        val first = a.player()
        waitFor { play(1); "Title r2" in a.texts() && a.player() != null }
        // The next reel gets a new player object, which is already playing.
        assertNotSame(first, a.player())
        assertTrue(a.player()!!.isPlaying)
    }
}
