/*
 * Wraps the TV HTTP API in suspend functions that each send one request through the shared `call`
 * helper and turn the JSON reply into model objects. `call` runs on the IO dispatcher, attaches
 * the stored token, and turns HTTP, "ok" and network failures into `ApiException`. The linking,
 * login and signup methods write the returned token into `TokenStore`, so later calls carry it.
 * Delete and logout clear the store.
 */
package net.dranolia.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Thin client for the TV API. All paths live under /api/tv/.
 * Failures throw [ApiException] with a user-facing message.
 */
class IuApi(
    private val tokens: TokenStore,
    private val platform: String,
    private val deviceName: String,
    private val base: String = BASE_URL,
) {
    /**
     * One client is shared by every call. It allows 15 seconds to connect and 20 seconds to read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val json = "application/json; charset=utf-8".toMediaType()

    private suspend fun call(
        path: String,
        body: JSONObject? = null,
        query: Map<String, String> = emptyMap(),
        okAnyway: Boolean = false,          // skips the status/"ok" check; a 401 still throws
    ): JSONObject = withContext(Dispatchers.IO) {
        // Query values are added through the URL builder, so they are percent-encoded. `path` is
        // appended as given.
        val url = (base + "/api/tv/" + path).toHttpUrl().newBuilder().apply {
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        val req = Request.Builder().url(url).header("Accept", "application/json").apply {
            // When the stored token is empty, neither auth header is sent, so the request goes out
            // anonymously.
            val t = tokens.token
            if (t.isNotEmpty()) header("Authorization", "Bearer $t").header("X-IU-Token", t)
            // A non-null body makes the request a POST. Otherwise it stays a GET.
            if (body != null) post(body.toString().toRequestBody(json))
        }.build()
        try {
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // An empty or non-JSON reply becomes an empty object. Its `ok` then reads false,
                // so the call throws unless `okAnyway` is set.
                val obj = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
                // For example, a 200 reply of {"ok":false,"error":"premium"} with no message
                // throws status 200, error "premium" and "This show needs Premium.". With
                // `okAnyway`, a 500 reply is returned as parsed.
                if (resp.code == 401 || (!okAnyway && (!resp.isSuccessful || !obj.optBoolean("ok", false)))) {
                    throw ApiException(
                        status = resp.code,
                        error = obj.optString("error", "server"),
                        message = obj.optString("message").ifEmpty { friendly(resp.code, obj.optString("error")) },
                    )
                }
                obj
            }
        } catch (e: IOException) {
            // Transport failures get status 0 and error "network", so callers can tell them apart
            // from server replies.
            throw ApiException(0, "network", "Check your internet connection and try again.")
        }
    }

    /**
     * A 401 status takes priority over any error code, so it always asks the user to sign in
     * again.
     */
    private fun friendly(code: Int, err: String): String = when {
        code == 401 -> "Please sign in again."
        err == "premium" -> "This show needs Premium."
        err == "trial_cap" -> "You've used your trial watching hours. Premium continues when your membership starts."
        err == "not_ready" -> "This show is still being prepared. Try again a bit later."
        else -> "Something went wrong. Try again."
    }

    // ---- device-code linking ----

    suspend fun newCode(): LinkCode {
        // If the server omits them, the code lasts 600 seconds and the poll interval is 5 seconds.
        val o = call("code", JSONObject().put("platform", platform).put("name", deviceName))
        return LinkCode(
            code = o.optString("code"),
            pollToken = o.optString("poll_token"),
            expiresIn = o.optInt("expires_in", 600),
            interval = o.optInt("interval", 5),
            url = o.optString("url"),
        )
    }

    /** Returns the linked user when the code was approved, null while pending. */
    suspend fun pollCode(c: LinkCode): User? {
        val o = call("code/poll", JSONObject().put("code", c.code).put("poll_token", c.pollToken))
        // Any status other than "done" or "expired", including a missing one, returns null so the
        // caller keeps polling.
        return when (o.optString("status")) {
            "done" -> {
                // The token is saved before the user is parsed. If "user" is absent,
                // `getJSONObject` throws after the token is already stored.
                tokens.token = o.optString("token")
                User.from(o.getJSONObject("user"))
            }
            "expired" -> throw ApiException(410, "expired", "That code expired.")
            else -> null
        }
    }

    // ---- account ----

    suspend fun login(email: String, password: String): User {
        val o = call("login", JSONObject()
            .put("email", email).put("password", password)
            .put("platform", platform).put("name", deviceName))
        // As in `pollCode`, the token is stored before `getJSONObject` can throw on a missing
        // user.
        tokens.token = o.optString("token")
        return User.from(o.getJSONObject("user"))
    }

    suspend fun signup(name: String, email: String, password: String): User {
        val o = call("signup", JSONObject()
            .put("name", name).put("email", email).put("password", password)
            .put("agree", true).put("platform", platform).put("device", deviceName))
        tokens.token = o.optString("token")
        return User.from(o.getJSONObject("user"))
    }

    /** Permanent account deletion; returns the server notice. */
    suspend fun deleteAccount(password: String): String {
        val o = call("account/delete", JSONObject().put("password", password).put("confirm", "DELETE"))
        // This runs only after the server accepted the deletion. A failed call throws first and
        // leaves the token in place.
        tokens.clear()
        return o.optString("notice", "")
    }

    suspend fun logout() {
        // Server or network errors are ignored here, so the local token is cleared even when
        // offline.
        runCatching { call("logout", JSONObject()) }
        tokens.clear()
    }

    suspend fun me(): User = User.from(call("me").getJSONObject("user"))

    // ---- browse ----

    suspend fun home(): Page {
        val o = call("home")
        return Page(
            banner = o.optJSONArray("banner").objects().map { Video.from(it) },
            rows = o.optJSONArray("rows").parseRows(),
            user = o.optJSONObject("user")?.let { User.from(it) },
        )
    }

    suspend fun channel(slug: String): Page {
        // The slug is concatenated into the path without escaping.
        val o = call("channel/$slug")
        return Page(
            banner = emptyList(),
            rows = o.optJSONArray("rows").parseRows(),
            channel = o.optJSONObject("channel")?.let { Channel.from(it) },
        )
    }

    suspend fun video(slug: String): Video = Video.from(call("video/$slug").getJSONObject("video"))

    suspend fun search(q: String): SearchResult {
        val o = call("search", query = mapOf("q" to q))
        return SearchResult(
            videos = o.optJSONArray("items").objects().map { Video.from(it) },
            channels = o.optJSONArray("channels").objects().map { Channel.from(it) },
        )
    }

    // ---- playback ----

    suspend fun play(slug: String): PlayInfo {
        val o = call("play/$slug")
        return PlayInfo(
            type = o.optString("type"),
            url = o.optString("url"),
            start = o.optInt("start"),
            stopAt = if (o.isNull("stop_at")) null else o.optInt("stop_at"),
            videoId = o.optInt("video"),
            beatEvery = o.optInt("beat_every", 15),
            watermark = if (o.isNull("watermark")) null else Watermark.from(o.optJSONObject("watermark")),
        )
    }

    /** Returns false when the server reports the free-trial watch cap reached. */
    suspend fun beat(videoId: Int, delta: Int, pos: Int, idle: Int): Boolean {
        val o = call(
            "beat",
            JSONObject().put("video", videoId).put("delta", delta).put("pos", pos).put("idle", idle),
            okAnyway = true,
        )
        // Because `okAnyway` is set, only a 401 or a network error throws. Every other reply
        // returns true unless it carries `trial_cap: true`.
        return !o.optBoolean("trial_cap", false)
    }

    companion object {
        const val BASE_URL = "https://tv-portal.example"
    }
}
