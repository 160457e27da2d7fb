/*
 * Holds the base site URL; openSite appends paths to it with no separator.
 */
package net.dranolia.phone

const val SITE = "https://site.example"
