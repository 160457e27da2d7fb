/*
 * Holds a fixed dark palette as Android colour ints, parsed from hex strings once, when the object
 * is first accessed.
 */
package net.dranolia.phone

import android.graphics.Color

/** Dark palette used by the programmatic UI. */
object C {
    /**
     * A malformed string here would make parseColor throw during object initialisation.
     */
    val BG = Color.parseColor("#0C0C0D")
    val PANEL = Color.parseColor("#141416")
    val TILE = Color.parseColor("#1D1D20")
    val LINE = Color.parseColor("#26262A")
    val TEXT = Color.parseColor("#ECE6DA")
    val MUTED = Color.parseColor("#B8B2A8")
    val DIM = Color.parseColor("#8F8A82")
    val LIME = Color.parseColor("#C6F432")
    val RED = Color.parseColor("#C1121F")
    val RED_SOFT = Color.parseColor("#FF6B74")
    val GOLD = Color.parseColor("#E8C35A")
}
