/*
 * Checks model rules without the server: the badge and progress of Video, the defaults and limits
 * of Watermark.from, the plan label and display name of User, and the formatting of times, lengths
 * and dates. Values are built directly or from small JSONObjects, so each assertion traces one
 * input to one output.
 */
package net.dranolia.core

import net.dranolia.phone.fmtLength
import net.dranolia.phone.fmtTime
import net.dranolia.phone.niceDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Only tier, access, canPlay, runtime and position vary; the other arguments are fixed.
     */
    private fun video(tier: String, access: String, canPlay: Boolean, runtime: Int = 120, position: Int = 0) =
        Video(1, "s", "T", "show", "o", null, tier, null, runtime, "", canPlay, access, null, position)

    @Test fun videoBadgeAndProgress() {
        assertEquals("FREE 1ST PART", video("free", "preview", true).badge)
        assertEquals("FREE", video("free", "full", true).badge)
        assertEquals("PREMIUM", video("premium", "premium", false).badge)
        assertEquals("", video("premium", "full", true).badge)
        // progress is position over runtime: 30 of 120 gives 0.25, 90 of 60 is capped at 1, and a
        // runtime of 0 gives 0 instead of a division by zero.
        assertEquals(0.25f, video("premium", "full", true, 120, 30).progress)
        assertEquals(1f, video("premium", "full", true, 60, 90).progress)
        assertEquals(0f, video("premium", "full", true, 0, 30).progress)
    }

    @Test fun watermarkFromJson() {
        assertNull(Watermark.from(null))
        val d = Watermark.from(JSONObject())!!
        // An empty object gives corner br, size m, opacity 0.6 and no logo or viewer; size m maps
        // to a height fraction of 0.09.
        assertEquals(listOf("br", "m", 0.6f, null, null), listOf(d.corner, d.size, d.opacity, d.logo, d.viewerId))
        assertEquals(0.09f, d.heightFraction)
        // Opacity is kept between 0.1 and 1: 0.01 rises to 0.1 and 3 falls to 1.
        assertEquals(0.1f, Watermark.from(JSONObject().put("opacity", 0.01))!!.opacity)
        assertEquals(1f, Watermark.from(JSONObject().put("opacity", 3))!!.opacity)
        val l = Watermark.from(JSONObject().put("size", "l").put("logo", "").put("viewer_id", "v1"))!!
        // Size l maps to 0.13, and an empty logo string becomes null.
        assertEquals(listOf(0.13f, null, "v1"), listOf(l.heightFraction, l.logo, l.viewerId))
    }

    @Test fun userPlanLabelAndDisplayName() {
        fun user(plan: String, name: String = "Ana") = User.from(JSONObject().put("name", name).put("email", "a@x").put("plan", plan))
        // An unknown plan such as gold, like a missing plan, is labelled Free.
        assertEquals(listOf("Premium", "Premium trial", "Free", "Free"), listOf("premium", "trial", "free", "gold").map { user(it).planLabel })
        assertEquals("Free", User.from(JSONObject()).planLabel)
        assertEquals("Ana", user("free").displayName)
        // A blank name falls back to the email.
        assertEquals("a@x", user("free", " ").displayName)
    }

    @Test fun timesLengthsAndDates() {
        assertEquals(listOf("0:00", "1:23", "1:02:11"), listOf(0, 83, 3731).map(::fmtTime))
        // Lengths round to the nearest minute: 89 s gives 1 min, 90 s gives 2 min, and 8400 s is
        // 140 minutes, shown as 2 hr 20 min; 0 gives empty text.
        assertEquals(listOf("", "1 min", "2 min", "2 hr 20 min"), listOf(0, 89, 90, 8400).map(::fmtLength))
        // Both a digit string and an ISO timestamp parse, while empty or other text gives null.
        assertEquals("Jan 1, 2026", niceDate("1767268800"))
        assertEquals("Jan 5, 2027", niceDate("2027-01-05T10:00:00Z"))
        assertNull(niceDate(""))
        assertNull(niceDate("soon"))
    }
}
