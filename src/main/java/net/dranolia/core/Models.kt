package net.dranolia.core

import org.json.JSONArray
import org.json.JSONObject

/** String at [k], or null when it is JSON null or empty. */
fun JSONObject.optStringOrNull(k: String): String? =
    if (isNull(k)) null else optString(k).ifEmpty { null }

/** The JSONObject elements of an array; a null array gives an empty list. */
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else
    (0 until length()).mapNotNull { optJSONObject(it) }

/** Parses content rows, dropping those with neither videos nor channels. */
fun JSONArray?.parseRows(): List<Row> = objects().map { r ->
    Row(
        title = r.optString("title"),
        videos = r.optJSONArray("items").objects().map { Video.from(it) },
        channels = r.optJSONArray("channels").objects().map { Channel.from(it) },
        layout = r.optString("layout"),
    )
}.filter { it.videos.isNotEmpty() || it.channels.isNotEmpty() }
