/*
 * Builds OkHttp requests from a URL, headers and an optional JSON body, and runs them
 * synchronously on one client that every APIManager shares. Each run returns the status code and
 * the body text.
 */
package network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class APIManager {
    val client: OkHttpClient = sharedClient

    class Response(val responseCode: Int, val body: String?) {
        /**
         * Any code from 200 to 299 counts as success, so 304 or 404 does not.
         */
        val isSuccess: Boolean
            get() = responseCode in 200..299
    }

    /** One HTTP call, made when execute() runs. */
    class ApiRequest(private val request: Request, private val client: OkHttpClient) {
        fun execute(): Response = client.newCall(request).execute().use { Response(it.code, it.body?.string()) }
    }

    companion object {
        private val sharedClient = OkHttpClient()

        fun createRequest(
            url: String,
            isPost: Boolean,
            headers: Map<String, String>,
            body: String?,
            client: OkHttpClient
        ): ApiRequest {
            val builder = Request.Builder().url(url)
            headers.forEach { (name, value) -> builder.header(name, value) }
            // A POST with a null body sends an empty JSON-typed body. When isPost is false the
            // body is ignored and the builder's default GET goes out.
            if (isPost) builder.post((body ?: "").toRequestBody("application/json".toMediaType()))
            return ApiRequest(builder.build(), client)
        }
    }
}
