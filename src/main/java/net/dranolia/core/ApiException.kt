package net.dranolia.core

/**
 * An API call failed with [status]. [signedOut] is true for HTTP 401.
 */
class ApiException(val status: Int, val error: String, override val message: String) : Exception(message) {
    /**
     * Only 401 counts as signed out; other statuses leave it false.
     */
    val signedOut get() = status == 401
}
