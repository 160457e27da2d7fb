/*
 * Opens the channel screen for slug north against a mocked channel answer, with rows supplied by
 * each test. It checks the hero, the tab strip and switching rows. channel() signs in, serves the
 * rows and waits until the channel name appears in capitals.
 */
package net.dranolia.phone

import android.content.Intent
import android.widget.HorizontalScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelTest : ServerTest() {
    private fun channel(rows: String): ChannelActivity {
        signIn()
        answer("channel/north") { """{"ok":true,"channel":$CHANNEL,"rows":[$rows]}""" }
        val a = Robolectric.buildActivity(ChannelActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChannelActivity::class.java).putExtra("slug", "north")).setup().get()
        // The name is shown upper-cased, so its appearance means the load has finished.
        waitFor { "NORTH ARENA" in a.texts() }
        return a
    }

    @Test fun heroTabsListAndReelGrid() {
        val a = channel("""{"title":"Shows","items":[${video("a")},${video("b")}]},
            {"title":"Reels","layout":"vertical","items":[${video("r1")},${video("r2")},${video("r3")},${video("r4")}]}""")
        assertTrue(a.texts().containsAll(listOf("OSLO", "Shows", "Reels", "TITLE A", "TITLE B")))
        // Two rows give a horizontal tab strip.
        assertTrue(views(a.window.decorView).any { it is HorizontalScrollView })
        a.click("Reels")
        val texts = a.texts()
        assertTrue(texts.containsAll(listOf("Title r1", "Title r4")))
        // Choosing Reels replaces the Shows list: the reel titles appear as given, and the show
        // titles in capitals are gone.
        assertFalse("TITLE A" in texts)
    }

    @Test fun oneRowHasNoTabStripAndNoRowsSaySo() {
        val one = channel("""{"title":"Shows","items":[${video("a")}]}""")
        // With only one row there is no tab strip, but the row is still listed.
        assertFalse(views(one.window.decorView).any { it is HorizontalScrollView })
        assertTrue("TITLE A" in one.texts())
        // An empty rows array shows the empty-state text.
        assertTrue("No shows here yet." in channel("").texts())
    }
}
