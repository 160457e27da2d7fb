package net.dranolia.phone

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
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

        @BeforeClass @JvmStatic fun startServer() {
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

/** Every text shown under [v]. */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}
fun Activity.texts() = texts(window.decorView)

/** The clickable view that shows [label]. */
fun Activity.click(label: String) {
    fun find(v: View): View? = when {
        v is TextView && v.text.toString() == label -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var v = find(window.decorView) ?: throw AssertionError("no $label in ${texts()}")
    while (!v.isClickable) v = v.parent as View
    v.performClick()
}
