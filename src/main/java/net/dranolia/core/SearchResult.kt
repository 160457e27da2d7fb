package net.dranolia.core

/** The grouped result of a search: the videos and the channels found. */
data class SearchResult(
    val videos: List<Video>,
    val channels: List<Channel>,
)
