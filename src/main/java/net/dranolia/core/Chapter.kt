package net.dranolia.core

/** One chapter: its start time [t] and its title. */
data class Chapter(val t: Int, val title: String)
