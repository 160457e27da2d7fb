// Stand-in for the video service's API server, which can't be had here: a small working
// replacement that serves /api/tv/... on 127.0.0.1 from data.json and img/ beside this file.
package net.dranolia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(private val dir: File = File("stubs/api"), port: Int = 0) {
    private class Refusal(val status: Int, val error: String, message: String) : Exception(message)
    private class Code(val code: String, val pollToken: String, val expiresAt: Long, var account: JSONObject? = null)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    private val data = JSONObject(File(dir, "data.json").readText())
    private val accounts = data.getJSONArray("accounts").list().toMutableList()
    private val videos = data.getJSONArray("videos").list()
    private val channels = data.getJSONArray("channels").list()
    private val tokens = mutableMapOf<String, JSONObject>()
    private val codes = mutableMapOf<String, Code>()
    private val trialCap = data.getInt("trial_cap")

    init {
        // One thread answers every request, so the state needs no locks.
        http.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun JSONArray.list() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray?.strings() = if (this == null) emptyList() else (0 until length()).map { getString(it) }
    private fun abs(name: Any?) = (name as? String)?.let { "$url/img/$it" }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        try {
            when {
                path.startsWith("/img/") -> {
                    val f = File(dir, "img/" + path.substringAfterLast('/'))
                    if (!f.isFile) throw Refusal(404, "not_found", "No such image.")
                    send(ex, 200, "image/png", f.readBytes())
                }
                path.startsWith("/hls/") -> send(ex, 200, "application/vnd.apple.mpegurl", playlist(path).toByteArray())
                path == "/link" -> send(ex, 200, "text/html; charset=utf-8", linkPage(ex).toByteArray())
                path.startsWith("/api/tv/") -> json(ex, 200, api(ex, path.removePrefix("/api/tv/")).put("ok", true))
                else -> throw Refusal(404, "not_found", "Not found.")
            }
        } catch (r: Refusal) {
            json(ex, r.status, JSONObject().put("ok", false).put("error", r.error).put("message", r.message))
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun json(ex: HttpExchange, status: Int, o: JSONObject) =
        send(ex, status, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun form(s: String?) = s.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    // ---- accounts ----

    private fun account(email: String) = accounts.firstOrNull { it.getString("email").equals(email.trim(), ignoreCase = true) }

    private fun checked(email: String, password: String) =
        account(email)?.takeIf { it.getString("password") == password }
            ?: throw Refusal(403, "bad_login", "That email and password don't match an account.")

    private fun signedIn(a: JSONObject): JSONObject {
        val t = UUID.randomUUID().toString()
        tokens[t] = a
        return JSONObject().put("token", t).put("user", user(a))
    }

    private fun user(a: JSONObject) = JSONObject()
        .put("name", a.optString("name")).put("email", a.getString("email")).put("plan", a.getString("plan"))
        .put("billed_through", a.opt("billed_through")).put("renews", a.opt("renews"))
        .put("cancelling", a.optBoolean("cancelling")).put("had_trial", a.optBoolean("had_trial"))

    private fun positions(a: JSONObject): JSONObject =
        a.optJSONObject("positions") ?: JSONObject().also { a.put("positions", it) }

    // ---- videos ----

    private fun video(slug: String) = videos.firstOrNull { it.getString("slug") == slug }
        ?: throw Refusal(404, "not_found", "That show isn't here.")

    private fun access(a: JSONObject, v: JSONObject): String {
        val trial = a.getString("plan") == "trial"
        return when {
            !a.optBoolean("confirmed", true) -> "confirm_email"
            a.getString("plan") == "premium" || v.getString("tier") == "free" -> "full"
            trial && a.optInt("watched") >= trialCap -> "trial_cap"
            trial -> "full"
            v.has("preview_until") -> "preview"
            else -> "premium"
        }
    }

    /** The video as this account sees it. */
    private fun shown(a: JSONObject, v: JSONObject): JSONObject {
        val o = JSONObject(v.toString())
        val access = access(a, v)
        return o.put("thumb", abs(v.opt("thumb"))).put("access", access)
            .put("can_play", access == "full" || access == "preview")
            .put("position", positions(a).optInt(v.getString("slug")))
    }

    private fun channel(slug: String) = channels.firstOrNull { it.getString("slug") == slug }
        ?: throw Refusal(404, "not_found", "That channel isn't here.")

    private fun shownChannel(c: JSONObject) = JSONObject(c.toString()).put("logo", abs(c.opt("logo"))).put("banner", abs(c.opt("banner")))

    private fun row(a: JSONObject, title: String, items: List<JSONObject>, layout: String = "") = JSONObject()
        .put("title", title).put("layout", layout).put("items", JSONArray(items.map { shown(a, it) }))

    private fun playlist(path: String): String {
        val v = video(path.substringAfterLast('/').removeSuffix(".m3u8"))
        val runtime = v.getInt("runtime")
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n")
            for (i in 0 until (runtime + 9) / 10) {
                append("#EXTINF:${minOf(10, runtime - i * 10)}.0,\n${v.getString("slug")}/$i.ts\n")
            }
            append("#EXT-X-ENDLIST\n")
        }
    }

    // ---- the API ----

    private fun api(ex: HttpExchange, p: String): JSONObject {
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString().ifEmpty { "{}" }) else JSONObject()
        when (p) {
            "login" -> return signedIn(checked(body.optString("email"), body.optString("password")))
            "signup" -> {
                val email = body.optString("email").trim()
                if (body.optString("name").isBlank() || email.isEmpty() || body.optString("password").isEmpty())
                    throw Refusal(400, "missing", "Fill in your name, email and password.")
                if (account(email) != null) throw Refusal(409, "email_taken", "There's already an account with that email.")
                val a = JSONObject().put("name", body.getString("name").trim()).put("email", email)
                    .put("password", body.getString("password")).put("plan", "free").put("confirmed", false)
                accounts += a
                return signedIn(a)
            }
            "code" -> {
                val c = Code((1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString(""),
                    UUID.randomUUID().toString(), System.currentTimeMillis() + 600_000)
                codes[c.code] = c
                return JSONObject().put("code", c.code).put("poll_token", c.pollToken)
                    .put("expires_in", 600).put("interval", 5).put("url", "$url/link")
            }
            "code/poll" -> {
                val c = codes[body.optString("code")]?.takeIf { it.pollToken == body.optString("poll_token") }
                    ?: throw Refusal(404, "unknown_code", "That code isn't known.")
                val linked = c.account
                return when {
                    linked != null -> { codes.remove(c.code); signedIn(linked).put("status", "done") }
                    System.currentTimeMillis() > c.expiresAt -> { codes.remove(c.code); JSONObject().put("status", "expired") }
                    else -> JSONObject().put("status", "pending")
                }
            }
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: ex.requestHeaders.getFirst("X-IU-Token")
        val me = tokens[token] ?: throw Refusal(401, "signed_out", "Please sign in again.")
        return when {
            p == "logout" -> { tokens.remove(token); JSONObject() }
            p == "me" -> JSONObject().put("user", user(me))
            p == "account/delete" -> {
                if (body.optString("confirm") != "DELETE") throw Refusal(400, "confirm", "Confirm the deletion.")
                if (body.optString("password") != me.getString("password")) throw Refusal(403, "bad_password", "That password isn't right.")
                accounts.remove(me)
                tokens.values.removeAll { it === me }
                JSONObject().put("notice", "Your account has been deleted. We're sorry to see you go.")
            }
            p == "home" -> {
                val watching = positions(me).keys().asSequence().map { video(it) }.toList()
                val rows = data.getJSONObject("home").getJSONArray("rows").list().map { r ->
                    row(me, r.getString("title"), r.optJSONArray("items").strings().map { video(it) }, r.optString("layout"))
                        .put("channels", JSONArray(r.optJSONArray("channels").strings().map { shownChannel(channel(it)) }))
                }
                JSONObject().put("user", user(me))
                    .put("banner", JSONArray(data.getJSONObject("home").getJSONArray("featured").strings().map { shown(me, video(it)) }))
                    .put("rows", JSONArray(listOf(row(me, "Continue watching", watching)) + rows))
            }
            p.startsWith("channel/") -> {
                val c = channel(p.removePrefix("channel/"))
                val (reels, shows) = videos.filter { it.optString("channel") == c.getString("slug") }.partition { it.optBoolean("vertical") }
                JSONObject().put("channel", shownChannel(c))
                    .put("rows", JSONArray(listOf(row(me, "Shows", shows), row(me, "Reels", reels, "vertical"))))
            }
            p.startsWith("video/") -> JSONObject().put("video", shown(me, video(p.removePrefix("video/"))))
            p == "search" -> {
                val q = form(ex.requestURI.rawQuery)["q"].orEmpty().trim().lowercase()
                fun hit(s: String) = q.isNotEmpty() && q in s.lowercase()
                val names = channels.associate { it.getString("slug") to it.getString("name") }
                JSONObject()
                    .put("items", JSONArray(videos.filter { v ->
                        hit(v.getString("title")) || hit(v.optString("owner")) || hit(names[v.optString("channel")].orEmpty())
                    }.map { shown(me, it) }))
                    .put("channels", JSONArray(channels.filter { hit(it.getString("name")) }.map { shownChannel(it) }))
            }
            p.startsWith("play/") -> {
                val v = video(p.removePrefix("play/"))
                when (val access = access(me, v)) {
                    "full", "preview" -> JSONObject().put("type", "hls")
                        .put("url", "$url/hls/${v.getString("slug")}.m3u8")
                        .put("start", positions(me).optInt(v.getString("slug")))
                        .put("stop_at", if (access == "preview") v.get("preview_until") else JSONObject.NULL)
                        .put("video", v.getInt("id")).put("beat_every", data.getInt("beat_every"))
                        .put("watermark", JSONObject().put("logo", "$url/img/logo.png").put("corner", "br")
                            .put("size", "m").put("opacity", 0.6).put("viewer_id", "viewer-${accounts.indexOf(me) + 1}"))
                    "confirm_email" -> throw Refusal(403, access, "Confirm your email to start watching.")
                    "trial_cap" -> throw Refusal(403, access, "You've used your trial watching hours.")
                    else -> throw Refusal(403, access, "This show needs Premium.")
                }
            }
            p == "beat" -> {
                val v = videos.firstOrNull { it.getInt("id") == body.optInt("video") } ?: throw Refusal(404, "not_found", "No such video.")
                // The newest position goes last, so "Continue watching" keeps the order watched.
                positions(me).remove(v.getString("slug"))
                positions(me).put(v.getString("slug"), body.optInt("pos"))
                val trial = me.getString("plan") == "trial"
                if (trial) me.put("watched", me.optInt("watched") + body.optInt("delta").coerceAtLeast(0))
                JSONObject().put("trial_cap", trial && me.optInt("watched") >= trialCap)
            }
            else -> throw Refusal(404, "not_found", "Not found.")
        }
    }

    /** The page at the code's url: an account approves a code with its email and password. */
    private fun linkPage(ex: HttpExchange): String {
        var said = ""
        if (ex.requestMethod == "POST") {
            val f = form(ex.requestBody.readBytes().decodeToString())
            val c = codes[f["code"].orEmpty().trim().uppercase()]
            said = try {
                when {
                    c == null -> "That code isn't known."
                    else -> { c.account = checked(f["email"].orEmpty(), f["password"].orEmpty()); "Approved. Go back to your phone." }
                }
            } catch (r: Refusal) { r.message.orEmpty() }
        }
        return "<!doctype html><title>Link a device</title><h1>Link a device</h1><p>$said</p>" +
            "<form method=post><input name=code placeholder=Code><input name=email placeholder=Email>" +
            "<input name=password type=password placeholder=Password><button>Approve</button></form>"
    }
}

/** Starts the server at the port given (or a free one) and prints its address. */
fun main(args: Array<String>) {
    val s = ApiServer(port = args.firstOrNull()?.toInt() ?: 0).start()
    println("API server on ${s.url}")
}
