package net.dranolia.core

/** One fetched page: the featured items and the content rows, plus an optional [channel] and [user]. */
data class Page(
    val banner: List<Video>,
    val rows: List<Row>,
    val channel: Channel? = null,
    val user: User? = null,
)
