/*
 * Checks how the api client turns server answers into results or ApiException, using the mock
 * server from ServerTest, where answer sets the body and status for a path. The cases cover the
 * server's own message against a fallback text, a beat that passes despite a 500 but signs out on
 * 401, a network failure, and home rows that get dropped.
 */
package net.dranolia.core

import kotlinx.coroutines.runBlocking
import net.dranolia.phone.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IuApiTest : ServerTest() {
    private val api get() = (RuntimeEnvironment.getApplication() as net.dranolia.phone.App).api

    /**
     * Returns the ApiException the block throws. If the block returns normally the test fails, and
     * fail's AssertionError is not an ApiException, so it escapes this catch.
     */
    private fun refused(block: suspend () -> Unit): ApiException = try {
        runBlocking { block() }; fail("no ApiException"); throw AssertionError()
    } catch (e: ApiException) { e }

    @Test fun refusedCallsCarryTheServersMessageOrAFriendlyOne() {
        answer("video/a", 403) { """{"ok":false,"error":"premium","message":"Members only."}""" }
        answer("video/b", 403) { """{"ok":false,"error":"premium"}""" }
        answer("video/c") { """{"ok":false}""" }
        refused { api.video("a") }.let { assertEquals(403, it.status); assertEquals("premium", it.error); assertEquals("Members only.", it.message) }
        // Without a message, error premium gets a fixed text. A body with ok false and no error
        // becomes error server with a generic text, even at the default status.
        assertEquals("This show needs Premium.", refused { api.video("b") }.message)
        refused { api.video("c") }.let { assertEquals("server", it.error); assertEquals("Something went wrong. Try again.", it.message) }
    }

    @Test fun aBeatIsOkAnywayButA401StillSignsOut() = runBlocking {
        answer("beat", 500) { "" }
        // A beat answered with a 500 still returns true; only trial_cap in the answer makes it
        // false.
        assertTrue(api.beat(1, 15, 30, 0))
        answer("beat") { """{"ok":true,"trial_cap":true}""" }
        assertFalse(api.beat(1, 15, 30, 0))
        answer("beat", 401) { """{"ok":false}""" }
        refused { api.beat(1, 15, 30, 0) }.let { assertTrue(it.signedOut); assertEquals("Please sign in again.", it.message) }
    }

    @Test fun aNetworkFailureIsStatusZero() {
        // Starting and then shutting down a server gives a URL with nothing listening. The client
        // reports status 0 and error network, and does not count it as signed out.
        val closed = okhttp3.mockwebserver.MockWebServer().apply { start(); shutdown() }.url("/").toString()
        refused { IuApi(TokenStore(RuntimeEnvironment.getApplication()), "android", "test", closed.trimEnd('/')).me() }.let { assertEquals(0, it.status); assertEquals("network", it.error); assertFalse(it.signedOut) }
    }

    @Test fun homeDropsRowsWithNeitherVideosNorChannels() = runBlocking {
        answer("home") {
            """{"ok":true,"banner":[{"slug":"f"}],"rows":[{"title":"Empty","items":[]},
               {"title":"Shows","items":[{"slug":"a"}]},{"title":"Channels","channels":[{"slug":"c","name":"C"}]}]}"""
        }
        val p = api.home()
        // The row with empty items and no channels is removed; the rows that remain keep their
        // order.
        assertEquals(listOf("Shows", "Channels"), p.rows.map { it.title })
        assertEquals("f", p.banner.single().slug)
    }
}
