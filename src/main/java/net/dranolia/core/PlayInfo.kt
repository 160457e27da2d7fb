package net.dranolia.core

/** Playback details: stream [type] and [url], start and optional stop seconds, the video id and
 *  how often to report progress ([beatEvery]). */
data class PlayInfo(val type: String, val url: String, val start: Int, val stopAt: Int?, val videoId: Int, val beatEvery: Int, val watermark: Watermark? = null)
