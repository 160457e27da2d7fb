package net.dranolia.phone

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** A local API server that the app reaches through its "iu.site" setting: each test sets the
 *  answers by path under /api/tv/, and reads the requests that came. */
abstract class ServerTest {
    companion object {
        val server = MockWebServer()
        val routes = mutableMapOf<String, () -> MockResponse>()

        private var started = false

        @BeforeClass @JvmStatic fun startServer() {
            if (started) return
            started = true
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    routes[request.requestUrl!!.encodedPath.removePrefix("/api/tv/")]?.invoke()
                        ?: MockResponse().setResponseCode(404).setBody("""{"ok":false,"error":"missing"}""")
            }
            server.start()
            System.setProperty("iu.site", server.url("/").toString().trimEnd('/'))
        }
    }

    @Before fun clearServer() {
        routes.clear()
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
    }

    fun answer(path: String, code: Int = 200, body: () -> String) {
        routes[path] = { MockResponse().setResponseCode(code).setBody(body()) }
    }

    /** The requests that reached the server since the last call, as path to JSON body. */
    fun requests(): List<Pair<String, JSONObject>> = generateSequence { server.takeRequest(0, TimeUnit.MILLISECONDS) }
        .map { it.requestUrl!!.encodedPath.removePrefix("/api/tv/") to JSONObject(it.body.readUtf8().ifEmpty { "{}" }) }
        .toList()
}

/** Runs the main looper (and lets background fetches land) until [done] holds. */
fun waitFor(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Moves the main looper's clock on by [seconds], one second at a time. */
fun play(seconds: Int) = repeat(seconds) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }

/** Every view under [v], itself first. */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Every text shown under [v], or on the screen. */
fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
fun Activity.texts() = texts(window.decorView)

/** Types [values] into the screen's input fields, in order. */
fun Activity.fill(vararg values: String) =
    views(window.decorView).filterIsInstance<EditText>().zip(values).forEach { (f, s) -> f.setText(s) }

/** Clicks the clickable view that shows [label]. */
fun Activity.click(label: String) {
    var v: View = views(window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == label }
        ?: throw AssertionError("no $label in ${texts()}")
    while (!v.isClickable) v = v.parent as View
    v.performClick()
}

/** The screen that this one started last, checked to be [target] in a fresh task. */
fun Activity.startedFresh(target: Class<*>): Intent = shadowOf(this).nextStartedActivity.also {
    assertEquals(target.name, it.component!!.className)
    assertTrue(it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
}

/** Serves an HLS playlist [seconds] long in two segments at /hls/[slug].m3u8 and answers play/[slug]
 *  with it, plus [extra] fields. */
fun ServerTest.playable(slug: String, seconds: Int, extra: String = "") {
    ServerTest.routes["/hls/$slug.m3u8"] = {
        MockResponse().setBody("#EXTM3U\n#EXTINF:1.0,\na.ts\n#EXTINF:${seconds - 1}.0,\nb.ts\n#EXT-X-ENDLIST\n")
    }
    answer("play/$slug") { """{"ok":true,"type":"hls","url":"${ServerTest.server.url("/hls/$slug.m3u8")}","start":0,"video":7$extra}""" }
}

/** The media player on the screen, once one is attached. */
fun Activity.player() = views(window.decorView).filterIsInstance<PlayerView>().first().player as ExoPlayer?
