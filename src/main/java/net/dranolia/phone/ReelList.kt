package net.dranolia.phone

import net.dranolia.core.Video

/** Holds the loaded reel list. */
object ReelList {
    /**
     * Process-wide and empty until assigned. It is not cleared with any activity.
     */
    var items: List<Video> = emptyList()
}
