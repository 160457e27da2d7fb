// Stand-in for androidx.media3 (not served here): holds the headers the player's fetch sends.
package androidx.media3.datasource

object DefaultHttpDataSource {
    class Factory {
        var userAgent: String? = null
            private set
        var requestProperties: Map<String, String> = emptyMap()
            private set
        fun setUserAgent(userAgent: String) = apply { this.userAgent = userAgent }
        fun setDefaultRequestProperties(properties: Map<String, String>) = apply { requestProperties = properties }
    }
}
