package net.dranolia.core

import org.json.JSONObject

/**
 * Supporter watermark overlay laid over the player.
 */
data class Watermark(
    val logo: String?,
    val corner: String,       // default br
    val size: String,         // s | m | l (default m)
    val opacity: Float,       // 0.1..1 (default 0.6)
    val viewerId: String?,
) {
    companion object {
        fun from(o: JSONObject?): Watermark? {
            // No JSON object means no overlay.
            if (o == null) return null
            return Watermark(
                logo = o.optStringOrNull("logo"),
                corner = o.optString("corner", "br"),
                size = o.optString("size", "m"),
                opacity = (o.optDouble("opacity", 0.6).toFloat()).coerceIn(0.1f, 1f),
                viewerId = o.optStringOrNull("viewer_id"),
            )
        }
    }

    /** Overlay height as a fraction, by size s/m/l. */
    val heightFraction: Float
        get() = when (size) {
            "s" -> 0.06f
            "l" -> 0.13f
            else -> 0.09f
        }
}
