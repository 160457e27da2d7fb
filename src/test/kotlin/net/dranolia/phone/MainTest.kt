/*
 * Holds fixtures shared by the phone tests and checks the main screen. video() builds a video
 * JSON, CHANNEL is a fixed channel, and signIn() stores the token t as a signed-in user would
 * have. The tests launch MainActivity through the launcher intent, then check the redirect to
 * sign-in, the home rows, the channels tab, search and sign out.
 */
package net.dranolia.phone

import net.dranolia.core.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * extra is pasted into the object just before its closing brace, so it must start with a comma.
 */
fun video(slug: String, extra: String = "") =
    """{"id":7,"slug":"$slug","title":"Title $slug","owner":"Owner","tier":"premium","runtime":3600,"can_play":true,"access":"full"$extra}"""

const val CHANNEL = """{"slug":"north","name":"North Arena","city":"Oslo"}"""

/**
 * Writes straight to the token store, which the tests then treat as signed in.
 */
fun signIn() { TokenStore(RuntimeEnvironment.getApplication()).token = "t" }

@RunWith(RobolectricTestRunner::class)
class MainTest : ServerTest() {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("net.dranolia.app")).setup().get()

    @Test fun signedOutTheLauncherOpensSignIn() {
        val a = launch()
        // With no token stored, the launcher screen starts sign-in and finishes itself.
        assertEquals(SignInActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test fun homeShowsItsRowsFromTheServer() {
        signIn()
        answer("home") {
            """{"ok":true,"banner":[${video("feat")}],"rows":[{"title":"New shows","items":[${video("a")}]},
               {"title":"Reels","layout":"vertical","items":[${video("r", ",\"vertical\":true")}]},
               {"title":"Channels","channels":[$CHANNEL]}]}"""
        }
        val a = launch()
        waitFor { "New shows" in a.texts() }
        assertTrue(a.texts().containsAll(listOf("Title feat", "Title a", "Reels", "Title r", "Channels", "North Arena")))
        // A reel item opens the reels screen, and a channel opens with its slug as an extra.
        a.click("Title r")
        assertEquals(ReelsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.click("North Arena")
        assertEquals("north", shadowOf(a).nextStartedActivity.getStringExtra("slug"))
    }

    @Test fun theChannelsTabListsEachChannelOnceAndOpensIt() {
        signIn()
        answer("home") {
            """{"ok":true,"rows":[{"title":"Near you","channels":[$CHANNEL]},
               {"title":"Sports","channels":[$CHANNEL,{"slug":"east","name":"East Hall"}]}]}"""
        }
        val a = launch()
        a.click("Channels")
        waitFor { "East Hall" in a.texts() }
        // North Arena appears in two home rows yet is listed once, in the order first seen.
        assertEquals(listOf("North Arena", "East Hall"), a.texts().filter { it == "North Arena" || it == "East Hall" })
        a.click("East Hall")
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ChannelActivity::class.java.name, next.component!!.className)
        assertEquals("east", next.getStringExtra("slug"))
    }

    @Test fun aSearchShowsTheVideosAndChannelsFound() {
        signIn()
        answer("home") { """{"ok":true,"rows":[]}""" }
        answer("search") { """{"ok":true,"items":[${video("found")}],"channels":[$CHANNEL]}""" }
        val a = launch()
        a.click("Search")
        // The first tap chose the Search tab. This second tap, with an empty field, sends nothing,
        // so the requests show only home and then one search.
        a.click("Search")   // the empty query is not sent
        a.fill("arena")
        a.click("Search")
        waitFor { "Title found" in a.texts() }
        assertTrue("North Arena" in a.texts())
        assertEquals(listOf("home", "search"), requests().map { it.first })
    }

    @Test fun signOutClearsTheTokenAndOpensSignIn() {
        signIn()
        answer("home") { """{"ok":true,"rows":[]}""" }
        answer("me") { """{"ok":true,"user":$USER}""" }
        answer("logout") { """{"ok":true}""" }
        val a = launch()
        a.click("Account")
        waitFor { "Premium" in a.texts() }
        // The USER fixture is shown with its plan label and a formatted renewal date.
        assertTrue("Renews Jan 5, 2027" in a.texts())
        a.click("Sign out")
        waitFor { a.isFinishing }
        // Signing out empties the token and finishes the screen, and the test checks that sign-in
        // was started.
        assertEquals("", a.app.tokens.token)
        a.startedFresh(SignInActivity::class.java)
    }
}
