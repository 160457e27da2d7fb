package net.dranolia.core

/** A device pairing code: [code] and [url] to show, [pollToken] to poll with every [interval]
 *  seconds until it resolves or [expiresIn] runs out. */
data class LinkCode(
    val code: String,
    val pollToken: String,
    val expiresIn: Int,
    val interval: Int,
    val url: String,
)
