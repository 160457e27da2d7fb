/*
 * Parses an account from JSON and derives display text from it; absent keys fall back to defaults,
 * so plan becomes free and both flags false.
 */
package net.dranolia.core

import org.json.JSONObject

/** An account and its subscription state. */
data class User(
    val name: String,
    val email: String,
    val plan: String,
    val billedThrough: String?,
    val renews: String?,
    val cancelling: Boolean,
    val hadTrial: Boolean,
) {
    /**
     * A blank name such as "  " falls back to the email.
     */
    val displayName: String get() = name.ifBlank { email }
    /**
     * Any plan other than premium or trial, including free, shows as Free.
     */
    val planLabel: String
        get() = when (plan) {
            "premium" -> "Premium"
            "trial" -> "Premium trial"
            else -> "Free"
        }

    companion object {
        fun from(o: JSONObject) = User(
            name = o.optString("name"),
            email = o.optString("email"),
            plan = o.optString("plan", "free"),
            billedThrough = o.optStringOrNull("billed_through"),
            renews = o.optStringOrNull("renews"),
            cancelling = o.optBoolean("cancelling"),
            hadTrial = o.optBoolean("had_trial"),
        )
    }
}
