/*
 * Models a catalog video read from a JSON object and derives display values from its fields. The
 * companion's from fills each field with org.json opt getters, so absent plain keys fall back to
 * 0, false or an empty string instead of throwing. The badge and progress values are recomputed
 * from the stored fields on every access.
 */
package net.dranolia.core

import org.json.JSONObject

data class Video(
    val id: Int, val slug: String, val title: String, val kind: String,
    val owner: String, val channel: String?, val tier: String,
    val thumb: String?, val runtime: Int, val meta: String,
    val canPlay: Boolean, val access: String, val previewUntil: Int?,
    val position: Int, val label: String = "", val subtitle: String = "",
    val description: String = "",
    val chapters: List<Chapter> = emptyList(),
    val vertical: Boolean = false,
) {
    /**
     * The checks run in order, so a preview video shows the preview label even when its tier is
     * "free" or it cannot play, and a playable non-free video gets an empty badge.
     */
    val badge: String get() = when {
        access == "preview" -> "FREE 1ST PART"
        tier == "free" -> "FREE"
        !canPlay -> "PREMIUM"
        else -> ""
    }
    /**
     * This is the fraction of runtime watched, clamped to 0..1. For example, position 90 with
     * runtime 60 gives 1.0, and a runtime of 0 returns 0 without dividing.
     */
    val progress: Float get() = if (runtime > 0) (position.toFloat() / runtime).coerceIn(0f, 1f) else 0f

    companion object {
        /**
         * previewUntil stays null when the key is missing or JSON null; any other value goes
         * through optInt. Each chapter object's "t" and "title" become one Chapter.
         */
        fun from(o: JSONObject) = Video(
            id = o.optInt("id"), slug = o.optString("slug"), title = o.optString("title"),
            kind = o.optString("kind"), owner = o.optString("owner"), channel = o.optStringOrNull("channel"),
            tier = o.optString("tier"), thumb = o.optStringOrNull("thumb"),
            runtime = o.optInt("runtime"), meta = o.optString("meta"),
            canPlay = o.optBoolean("can_play"), access = o.optString("access"),
            previewUntil = if (o.isNull("preview_until")) null else o.optInt("preview_until"),
            position = o.optInt("position"), label = o.optString("label"),
            subtitle = o.optString("subtitle"), description = o.optString("description"),
            chapters = o.optJSONArray("chapters").objects().map { c ->
                Chapter(c.optInt("t"), c.optString("title"))
            },
            vertical = o.optBoolean("vertical"),
        )
    }
}
