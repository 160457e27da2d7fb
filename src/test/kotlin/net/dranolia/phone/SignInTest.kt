/*
 * Tests the sign-in screen under Robolectric against the shared local server from ServerTest. Each
 * test sets canned answers by path, then fills the screen's fields and taps its buttons by their
 * shown text. It then checks the stored token, the screen opened next and the requests that
 * reached the server. Replies arrive off the main thread, so results are awaited with waitFor. The
 * code flow also steps the looper clock with play until the screen polls again.
 */
package net.dranolia.phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The user object spliced into each successful login, signup and poll answer below.
 */
const val USER = """{"name":"Ana","email":"ana@example.com","plan":"premium","renews":"2027-01-05"}"""

@RunWith(RobolectricTestRunner::class)
class SignInTest : ServerTest() {
    /**
     * A field initializer, so JUnit's fresh instance per test method gives every test a new
     * activity that setup() has already taken to resumed.
     */
    private val screen = Robolectric.buildActivity(SignInActivity::class.java).setup()
    private val a get() = screen.get()

    @Test fun signInStoresTheTokenAndOpensHome() {
        answer("login") { """{"ok":true,"token":"t1","user":$USER}""" }
        a.fill("ana@example.com", "pw")
        a.click("Sign in")
        a.click("Signing in…")   // a second tap while busy sends nothing more
        waitFor { a.isFinishing }
        assertEquals("t1", a.app.tokens.token)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val sent = requests().single()
        assertEquals("login", sent.first)
        assertEquals("ana@example.com", sent.second.getString("email"))
    }

    @Test fun createAnAccountStoresTheTokenAndOpensHome() {
        answer("signup") { """{"ok":true,"token":"t3","user":$USER}""" }
        a.click("Create an account")
        a.fill("Ana", "ana@example.com", "pw")
        a.click("Create account")
        waitFor { a.isFinishing }
        assertEquals("t3", a.app.tokens.token)
        a.startedFresh(MainActivity::class.java)
        val (path, body) = requests().single()
        assertEquals("signup", path)
        assertEquals(listOf("Ana", "ana@example.com", "pw"), listOf("name", "email", "password").map { body.getString(it) })
    }

    @Test fun aRefusedSignInShowsTheMessageAndStoresNothing() {
        answer("login", 403) { """{"ok":false,"error":"bad_login","message":"Wrong email or password."}""" }
        a.fill("ana@example.com", "nope")
        a.click("Sign in")
        waitFor { "Wrong email or password." in a.texts() }
        assertEquals("", a.app.tokens.token)
        assertTrue("Sign in" in a.texts())
    }

    @Test fun anEmptyFieldSendsNothing() {
        // Only the email field is filled, so the password is empty.
        a.fill("ana@example.com")
        a.click("Sign in")
        a.click("Create an account")
        // Now the email, the middle of the three fields, is the empty one.
        a.fill("Ana", "", "pw")
        a.click("Create account")
        assertTrue("Fill in your name, email and password." in a.texts())
        // One looper pass, so any request the taps had started gets a chance to land before the
        // list is read.
        waitFor { true }
        assertEquals(emptyList<Any>(), requests())
    }

    @Test fun theCodeFlowPollsUntilTheCodeIsApproved() {
        answer("code") { """{"ok":true,"code":"K7Q2","poll_token":"p","expires_in":60,"interval":5,"url":"https://site.example/link"}""" }
        answer("code/poll") { """{"ok":true,"status":"pending"}""" }
        // The server and its requestCount are shared by every test class and never reset, so polls
        // are counted from this baseline.
        val start = server.requestCount
        a.click("Sign in with a code")
        waitFor { "K7Q2" in a.texts() }
        assertTrue(a.texts().any { "https://site.example/link" in it })
        // start + 2 is the code request plus one poll.
        waitFor { play(1); server.requestCount == start + 2 }
        // Swapping the route mid-flow makes the next poll come back done with a token.
        answer("code/poll") { """{"ok":true,"status":"done","token":"t2","user":$USER}""" }
        waitFor { play(1); a.isFinishing }
        assertEquals("t2", a.app.tokens.token)
        assertEquals(listOf("code", "code/poll", "code/poll"), requests().map { it.first })
    }
}
