/*
 * Runs HTTP requests on a cached thread pool and hands each outcome, either the body text or the
 * exception, to a callback on that pool thread, not the main thread.
 */
package com.alrebex.utils

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object TrackUtil {
    private val executor = Executors.newCachedThreadPool()

    @JvmStatic
    fun trackUrl(url: String) = request(url, null) {}

    /** Off the main thread, POSTs [body] as JSON to [url], or GETs it when there is none. */
    fun request(url: String, body: String?, done: (Result<String>) -> Unit) = executor.execute {
        // runCatching turns every failure into a failed Result, including an HTTP error status,
        // for which reading inputStream throws.
        done(runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Writing a request body makes HttpURLConnection send a POST instead of a GET.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            connection.inputStream.use { it.readBytes().decodeToString() }
        })
    }
}
