/*
 * Holds one channel card and builds it from a JSON object, keeping the nullable image links apart
 * from the text fields, which fall back to empty strings.
 */
package net.dranolia.core

import org.json.JSONObject

/** A channel card as the API ships it. */
data class Channel(
    val slug: String,
    val name: String,
    val logo: String?,
    val city: String = "",
    val tagline: String = "",
    val about: String = "",
    val banner: String? = null,
    val nextShow: String = "",
) {
    companion object {
        /**
         * Key next_show fills nextShow; logo and banner go through optStringOrNull, so JSON null
         * or an empty string becomes null.
         */
        fun from(o: JSONObject) = Channel(
            slug = o.optString("slug"),
            name = o.optString("name"),
            logo = o.optStringOrNull("logo"),
            city = o.optString("city"),
            tagline = o.optString("tagline"),
            about = o.optString("about"),
            banner = o.optStringOrNull("banner"),
            nextShow = o.optString("next_show"),
        )
    }
}
