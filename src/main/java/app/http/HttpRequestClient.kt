/*
 * Sends one HTTP request through HttpURLConnection on an IO coroutine and can map the JSON reply
 * onto a class with Gson. A Builder collects the method, URL, headers, body and response model,
 * and build hands that same Builder to the client. makeRequest reads those settings when it runs
 * and stores the parsed reply in the response field. execute passes that field to its callback
 * once the deferred completes. Both execute and runWithCancel then cancel the client's scope.
 */
package app.http

import android.util.Log
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel

/**
 * The client is its own CoroutineScope, so the async in makeRequest and the cancel calls in
 * execute and runWithCancel all act on one SupervisorJob.
 */
class HttpRequestClient(private val builder: Builder) : CoroutineScope {
    /**
     * This is written by the request coroutine and read by execute's completion handler. It stays
     * null when no model is set or when reading or parsing fails before a value is stored.
     */
    private var response: Any? = null
    // Requests run on the shared IO threads, so no thread is left behind once a request is done.
    override val coroutineContext: CoroutineContext
        get() = scope + Dispatchers.IO

    private val scope: CompletableJob = SupervisorJob()

    /**
     * Opening, writing and reading failures are logged or printed rather than thrown, so the
     * deferred still completes and completion handlers run.
     */
    private fun makeRequest(): Deferred<Unit> {
        return async {
            // setUrl must be called first, because a null or malformed url throws here outside any
            // catch and fails the deferred.
            val urlToCall = URL(builder.url)
            val urlConnection: HttpURLConnection
            try {
                urlConnection = urlToCall.openConnection() as HttpURLConnection
            } catch (e: IOException) {
                e.printStackTrace()
                // Nothing is assigned to response on this path, so execute reports whatever value
                // it already held.
                return@async
            }
            urlConnection.doInput = builder.hasInputModel
            urlConnection.doOutput = builder.hasData
            urlConnection.requestMethod = builder.method
            // This overrides the value set from hasInputModel, so input is always enabled.
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8")
            urlConnection.setRequestProperty("Accept", "*/*")
            urlConnection.setRequestProperty("Connection", "keep-alive")
            // Caller headers are applied after the defaults, so a header with the same name
            // replaces Content-Type, Accept or Connection.
            for ((key, value) in builder.headers) {
                urlConnection.setRequestProperty(key, value)
            }
            // A failed write is only logged, and the code below still asks for the response code.
            if (builder.hasData) {
                try {
                    val dataOutputStream = DataOutputStream(urlConnection.outputStream)
                    dataOutputStream.write(builder.data.toByteArray(StandardCharsets.UTF_8))
                } catch (e: IOException) {
                    Log.e("HttpRequestClient", "Failed to write data to endpoint: " + builder.url)
                }
            }
            try {
                // Only the first line of the body is read, so the JSON must fit on one line. A
                // pretty-printed object stops at "{", fails to parse, and leaves response
                // unchanged.
                if (urlConnection.responseCode in 200..299) {
                    val responseStream = DataInputStream(urlConnection.inputStream)
                    if (builder.hasInputModel) {
                        try {
                            val br = BufferedReader(InputStreamReader(responseStream))
                            val strCurrentLine = br.readLine()
                            // An empty body gives a null line, which sets response to null.
                            response = strCurrentLine?.let { builder.gson.fromJson(it, builder.inputModel) }
                        } catch (e: IOException) {
                            Log.e("HttpRequestClient", "Failed to read input from url: $urlToCall")
                        } catch (e: com.google.gson.JsonParseException) {
                            Log.e("HttpRequestClient", "Failed to de-serialise JSON response from $e")
                        }
                    }
                }
                // Bodies of other codes come from errorStream and are parsed into the same inputModel.
                if (urlConnection.responseCode !in 200..299) {
                    // Here the line goes to fromJson even when it is null, and Gson returns null
                    // for null input, so response becomes null.
                    val responseStream = DataInputStream(urlConnection.errorStream)
                    if (builder.hasInputModel) {
                        try {
                            val br = BufferedReader(InputStreamReader(responseStream))
                            val strCurrentLine = br.readLine()
                            response = builder.gson.fromJson(strCurrentLine, builder.inputModel)
                        } catch (e: IOException) {
                            Log.e("HttpRequestClient", "Failed to read input from url: $urlToCall")
                        } catch (e: com.google.gson.JsonParseException) {
                            Log.e("HttpRequestClient", "Failed to de-serialise JSON response from $e")
                        }
                    }
                }
            } catch (e: IOException) {
                // This is reached when responseCode or a stream throws, and response keeps
                // whatever value it already had.
                Log.e(
                    "HttpRequestClient",
                    "Error connecting to server, likely due to internet connection missing"
                )
            }
            // This runs only after a connection was opened, because the earlier open failure
            // returned before reaching it.
            urlConnection.disconnect()
        }
    }

    /**
     * This fires the request, ignores its result, and cancels the scope once the deferred
     * completes.
     */
    fun runWithCancel() {
        makeRequest().invokeOnCompletion {
            cancel()
        }
    }

    /**
     * completion gets response as Any?, which callers cast to the inputModel type. It also runs
     * after failures, with null or an earlier value, and the scope is cancelled after it returns.
     */
    fun execute(completion: (Any?) -> Unit) {
        makeRequest().invokeOnCompletion {
            completion(response)
            cancel()
        }
    }

    /**
     * Each setter returns the builder for chaining. The client keeps this instance, so setter
     * calls made before the request runs still take effect.
     */
    class Builder {
        var method = "GET"
            private set
        var headers = HashMap<String, String>()
            private set
        var url: String? = null
            private set
        var hasInputModel = false
            private set
        var inputModel: Class<*>? = null
            private set
        var hasData = false
            private set
        var data = ""
            private set
        var gson = Gson()
            private set

        fun setMethod(method: String): Builder {
            this.method = method
            return this
        }

        fun setHeaders(headers: Map<String, String>): Builder {
            // The map is copied, so later changes to the caller's map are not seen.
            this.headers = HashMap(headers)
            return this
        }

        /**
         * The regex matches the scheme and host up to the first slash, so only the path and query
         * are kept. URLs that do not start with http or https are left as given.
         */
        fun setUrl(url: String): Builder {
            // The system property sdk.api.origin, when set, replaces the URL's scheme and host.
            this.url = System.getProperty("sdk.api.origin")?.let { url.replace(Regex("^https?://[^/]+"), it) } ?: url
            return this
        }

        fun setInputModel(inputModel: Class<*>): Builder {
            hasInputModel = true
            this.inputModel = inputModel
            return this
        }

        fun setJsonData(data: Any): Builder {
            // This serialises with the builder's own gson, which is also the instance used to
            // parse the reply.
            this.data = gson.toJson(data)
            hasData = true
            return this
        }

        /**
         * The raw string is sent as UTF-8 under the JSON Content-Type unless the headers replace
         * it.
         */
        fun setData(dataToPost: String): Builder {
            hasData = true
            data = dataToPost
            return this
        }

        fun build(): HttpRequestClient {
            return HttpRequestClient(this)
        }
    }

    companion object
}
