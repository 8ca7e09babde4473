/*
 * Posts a JSON payload to the app's health-sync endpoint, using the WebView cookie stored for the
 * app URL. It returns the HTTP status, or null when no cookie could be read. The cookie is read on
 * the main thread and the POST runs on the IO dispatcher. Any Set-Cookie value in the reply is
 * written back to the WebView cookie store, so later calls use the refreshed session.
 */
package com.priralor.app

import android.util.Log
import android.webkit.CookieManager
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Uploads Health Connect data from background work, reusing the WebView's
 * Google session cookie.
 */
object HealthConnectDriveSync {
    private const val APP_URL = "https://priralor.example/"
    private const val APP_ORIGIN = "https://priralor.example"
    private const val SYNC_URL = "$APP_ORIGIN/api/auth/health-sync"

    /**
     * A missing cookie or a failed read returns null, while network failures come back as 503, so
     * callers can tell a missing session from a failed request.
     */
    suspend fun upload(data: JSONObject): Int? {
        val cookie = try {
            withContext(Dispatchers.Main) {
                CookieManager.getInstance().getCookie(APP_URL)
            }
        } catch (exception: Exception) {
            Log.e("PriraLorHealth", "Could not read the saved Google session for background sync.", exception)
            return null
        } ?: return null

        val response = withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(SYNC_URL).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.doOutput = true
                connection.setRequestProperty("Origin", APP_ORIGIN)
                connection.setRequestProperty("Cookie", cookie)
                connection.setRequestProperty("Content-Type", "application/json")

                val body = data.toString().toByteArray(Charsets.UTF_8)
                // body.size is the UTF-8 byte count, not the character count, so Content-Length
                // stays correct for non-ASCII text.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
                val status = connection.responseCode
                connection.inputStreamOrErrorStream()?.close()
                status to connection.getHeaderField("Set-Cookie")
            } catch (exception: Exception) {
                Log.e("PriraLorHealth", "Could not upload background Health Connect data.", exception)
                503 to null
            } finally {
                connection?.disconnect()
            }
        }

        val (statusCode, refreshedCookie) = response
        if (!refreshedCookie.isNullOrBlank()) {
            withContext(Dispatchers.Main) {
                CookieManager.getInstance().setCookie(APP_URL, refreshedCookie)
                // flush writes the refreshed cookie to persistent storage, so it outlives this
                // process.
                CookieManager.getInstance().flush()
            }
        }
        // 401 and 403 are returned without a warning, but 500 is logged, and so is the 503 from a
        // caught exception.
        if (statusCode !in 200..299 && statusCode != 401 && statusCode != 403) {
            Log.w(
                "PriraLorHealth",
                "Background Health Connect cloud sync returned HTTP $statusCode."
            )
        }
        return statusCode
    }

    private fun HttpURLConnection.inputStreamOrErrorStream(): InputStream? {
        // For codes of 400 and up, inputStream throws, so errorStream is used instead.
        return if (responseCode in 200..399) inputStream else errorStream
    }
}
