/*
 * Defines the errors the SDK hands to listeners, each a shared instance with a fixed code and
 * message.
 */
package com.alrebex

/**
 * As a data class, two errors with the same code and message compare equal, which the tests' list
 * assertions rely on.
 */
data class RXError(val code: Int, val msg: String) {
    companion object {
        @JvmField val NOT_INITIALIZED = RXError(1, "sdk not initialized")
        @JvmField val AD_REQUESTING = RXError(2, "ad is already loading")
        @JvmField val AD_LOAD_TIMEOUT = RXError(3, "ad load timed out")
        @JvmField val AD_ERROR_OFFER = RXError(4, "no valid offer")
        @JvmField val NETWORK_ERROR = RXError(5, "network error")
        @JvmField val RENDER_ERROR = RXError(6, "banner failed to render")
    }
}
