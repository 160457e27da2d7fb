/*
 * Bundles a titled list of videos and channels with a layout string.
 */
package net.dranolia.core

data class Row(
    val title: String,
    val videos: List<Video> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val layout: String = "",
)
