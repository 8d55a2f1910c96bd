/*
 * Collects many unrelated callback, codec and SDK helper roles in one stateless class, with each
 * role exposed as a separately named shared instance in the companion. The Task continuations pass
 * RPC bundles through or turn failures into IOException. The JSON codec writes method calls and
 * success or error envelopes to ByteBuffers through q8.x_2 and reads them back, and the empty-node
 * methods answer every query with an empty result. The network helpers refresh the SDK config,
 * storing the settings the server sends in preferences together with a validity window, and post
 * event batches, re-storing the events when a post fails. Event reporting and syncSdkConfig read
 * the companion objectFactory, so it must be set first, or requireObjectFactory throws.
 */
package sdk

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Looper
import android.util.Log

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.io.IOException
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.regex.Pattern

import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

import analytics.AnalyticsEvent
import analytics.IntentSdkConfig
import api.postJson
import common.InstalledApp
import common.SdkNotInitializedException
import core.AppCommunicator
import core.ObjectFactory
import environment.MerchantEnvironment
import events.EventIngestionRequest
import events.EventSyncManager
import intents.IntentUris
import logging.Logger
import models.BaseModel
import models.EventBatch
import models.SdkConfigResponse
import models.SdkContext
import network.APIManager
import network.ApiEnvironment
import request.IntentRequest
import storage.EventStorage
import utils.PackageUtils

class IntentSdkWorker() : SuccessContinuation<Bundle?, Bundle?>, h6.h_2, i1.f, Continuation<Bundle, Bundle>, l9.g6_2, q8.q_2, j9.n1_2, x9.h_2 {
    constructor(sslSession: SSLSession) : this() {
        // These reads only touch the cipher suite and the certificates. Nothing is kept.
        sslSession.cipherSuite
        sslSession.localCertificates?.get(0)
        // getPeerCertificates throws SSLPeerUnverifiedException when the peer's identity was not
        // established; that case is logged at FINE with the peer host and swallowed, so
        // construction still succeeds.
        try {
            sslSession.peerCertificates?.get(0)
        } catch (e: SSLPeerUnverifiedException) {
            j9.o0_2.d.log(Level.FINE, String.format("Peer cert not available for peerHost=%s", sslSession.peerHost), e)
        }
    }

    /**
     * A bundle holding the "google.messenger" key resolves to a null result, and any other bundle
     * passes through unchanged. A null bundle also resolves to null, because the safe call yields
     * null, which is not equal to true.
     */
    override fun then(bundle: Bundle?): Task<Bundle?> {
        return if (bundle?.containsKey("google.messenger") == true) Tasks.forResult(null) else Tasks.forResult(bundle)
    }

    /**
     * Unwraps a finished task: a success returns its result, and a failure is rethrown as
     * IOException("SERVICE_NOT_AVAILABLE") with the task's exception as the cause. The debug line
     * is written only when the "Rpc" tag is loggable at DEBUG.
     */
    @Throws(IOException::class)
    override fun then(task: Task<Bundle>): Bundle? {
        if (task.isSuccessful) {
            return task.result
        }
        if (Log.isLoggable("Rpc", Log.DEBUG)) {
            Log.d("Rpc", "Error making request: " + task.exception)
        }
        throw IOException("SERVICE_NOT_AVAILABLE", task.exception)
    }

    /**
     * Together with getValue, isEmpty, size and f, this answers as a node that holds nothing: no
     * key, no value, size 0 and empty.
     */
    override fun getKey(): Any? {
        return null
    }

    override fun getValue(): Any? {
        return null
    }

    override fun isEmpty(): Boolean {
        return true
    }

    override fun size(): Int {
        return 0
    }

    override fun f(): Boolean {
        return false
    }

    /**
     * Recolouring or relinking an empty node changes nothing, so every argument is ignored and the
     * same instance is returned.
     */
    override fun a(color: h6.g_2?, left: h6.j_2?, right: h6.j_2?): h6.h_2 {
        return this
    }

    override fun b(): h6.h_2 {
        return this
    }

    /**
     * Inserting into an empty node makes a new h6.i_2 from only the key and value; the comparator
     * is not consulted because there is nothing to compare against.
     */
    override fun c(key: Any?, value: Any?, comparator: Comparator<Any?>?): h6.h_2 {
        return h6.i_2(key, value)
    }

    /**
     * Encodes a success reply as a one-element array [result], which is the length-1 case that n
     * unwraps. The array goes through za.a_2.e0 once more; a String result is quoted as a JSON
     * string, anything else uses toString, and q8.x_2.d turns the text into the returned
     * ByteBuffer.
     */
    override fun d(result: Any?): ByteBuffer? {
        return JSONArray().put(za.a_2.e0(result))?.let { array ->
            when (val wrapped = za.a_2.e0(array)) {
                is String -> JSONObject.quote(wrapped)
                else -> wrapped.toString()
            }.let { s ->
                q8.x_2.d(s)
            }
        }
    }

    // First strong directionality: 1 for left-to-right, 0 for right-to-left, 2 if none found
    override fun e(sequence: CharSequence, count: Int): Int {
        // The scan stops at the first strong character or after count characters, so count must
        // not exceed the sequence length. Example: "12ab" with count 4 gives 2 for the digits,
        // then 1 at 'a', and returns 1. A count of 0 returns 2.
        var position = 0
        var state = 2
        while (position < count && state == 2) {
            val type = Character.getDirectionality(sequence[position])
            state = when (type) {
                // Weak and neutral types keep the scan going.
                Character.DIRECTIONALITY_LEFT_TO_RIGHT,
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING,
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE -> 1
                Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE -> 0
                else -> 2
            }
            position += 1
        }
        return state
    }

    /**
     * Builds a four-element array: the literal "error", s, a wrapped null and s1, each wrapped by
     * za.a_2.e0. It is then encoded the same way as d.
     */
    override fun g(s: String?, s1: String?): ByteBuffer? {
        return JSONArray().put("error").put(za.a_2.e0(s))?.let {
            it.put(za.a_2.e0(null))
        }?.let {
            it.put(za.a_2.e0(s1))
        }?.let {
            when (val wrapped = za.a_2.e0(it)) {
                is String -> {
                    JSONObject.quote(wrapped)
                }
                else -> wrapped.toString()
            }.let { s ->
                q8.x_2.d(s)
            }
        }
    }

    /**
     * Builds the three-element array [code, message, details], the order in which n reads them.
     */
    override fun h(details: Any?, code: String?, message: String?): ByteBuffer? {
        // The code is stored as given, while the message and details pass through za.a_2.e0.
        // Decoding the resulting three-element array with n rethrows the code and message as
        // q8.j_2.
        return (JSONArray().put(code)?.let {
            it.put(za.a_2.e0(message))
        }?.let {
            it.put(za.a_2.e0(details))
        }?.let {
            when (val wrapped = za.a_2.e0(it)) {
                is String -> {
                    JSONObject.quote(wrapped)
                }
                else -> wrapped.toString()
            }.let { encoded ->
                q8.x_2.d(encoded)
            }
        })
    }

    /**
     * Accepts only j9.a2_2 values; any other Serializable fails the cast with ClassCastException.
     * The bytes come from the nested field a.b.
     */
    override fun i(serializable: Serializable): ByteArray {
        return (serializable as j9.a2_2).a.b
    }

    // Parses a one- or two-digit ASCII status code
    override fun j(bytes: ByteArray): Any {
        // A lone "0" (byte 48) is answered directly with j9.a2_2.e, before the table lookup.
        if (bytes.size == 1 && bytes[0].toInt() == 48) {
            return j9.a2_2.e
        }
        // The labelled block lets every rejected case jump with return@parse to the single
        // fallback below. Example: "14" gives tens = 10 and digit 4, so it looks up index 14 and
        // returns it if the table is that long. Empty input, input longer than two bytes, or a
        // non-digit byte falls through.
        run parse@{
            var offset = 0
            var tens = 0
            if (bytes.size == 2) {
                val first = bytes[0].toInt()
                if (first < 48 || first > 57) {
                    return@parse
                }
                tens = (first - 48) * 10
                offset = 1
            } else if (bytes.size != 1) {
                return@parse
            }
            val digit = bytes[offset].toInt()
            if (digit in 48..57) {
                val index = digit - 48 + tens
                val statuses = j9.a2_2.d
                if (index < statuses.size) {
                    return statuses[index]
                }
            }
        }
        // Reached for every rejected input. The raw bytes are decoded as ASCII so they can be shown
        // in the message.
        return j9.a2_2.g.g("Unknown code " + String(bytes, Charsets.US_ASCII))
    }

    /**
     * Like b, o and q, this hands back the same empty node, since there is nothing to rearrange.
     */
    override fun k(): h6.h_2 {
        return this
    }

    /**
     * Removing a key from an empty node leaves it unchanged.
     */
    override fun l(key: Any?, comparator: Comparator<Any?>?): h6.h_2 {
        return this
    }

    /**
     * Decodes a method call of the form {"method": <string>, "args": <any>}. A null buffer decodes
     * to null and is rejected as an invalid method call. Trailing text after the first value, such
     * as {"method":"x"} 1, is rejected by tokener.more().
     */
    override fun m(byteBuffer: ByteBuffer?): q8.m_2 {
        try {
            val decoded: Any? = if (byteBuffer == null) {
                null
            } else {
                val tokener = JSONTokener(q8.x_2.c(byteBuffer))
                val value = tokener.nextValue()
                if (tokener.more()) {
                    throw IllegalArgumentException("Invalid JSON")
                }
                value
            }
            if (decoded is JSONObject) {
                // get throws JSONException when "method" is missing, and that is rethrown below as
                // "Invalid JSON". Both a JSON null and a missing "args" become Kotlin null. A
                // non-string method, such as {"method":5}, is rejected.
                val method = decoded.get("method")
                val args = decoded.opt("args")
                val arguments = if (args === JSONObject.NULL) null else args
                if (method is String) {
                    return q8.m_2(arguments, method)
                }
            }
            throw IllegalArgumentException("Invalid method call: $decoded")
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON", e)
        }
    }

    /**
     * Decodes a reply envelope. A one-element array is a success, and its value is returned with
     * JSON null mapped to null; for example, [42] returns 42. A three-element array is an error
     * and is thrown rather than returned.
     */
    override fun n(byteBuffer: ByteBuffer?): Any? {
        try {
            val decoded: Any? = if (byteBuffer == null) {
                null
            } else {
                val tokener = JSONTokener(q8.x_2.c(byteBuffer))
                val value = tokener.nextValue()
                if (tokener.more()) {
                    throw IllegalArgumentException("Invalid JSON")
                }
                value
            }
            if (decoded is JSONArray) {
                if (decoded.length() == 1) {
                    val result = decoded.opt(0)
                    return if (result === JSONObject.NULL) null else result
                }
                if (decoded.length() == 3) {
                    // For ["E","msg",null], this throws q8.j_2(null, "E", "msg"). A non-string
                    // code, including JSON null, or a non-string message falls through to "Invalid
                    // envelope", as does an array of any length other than 1 or 3, such as [1,2].
                    val code = decoded.get(0)
                    val rawMessage = decoded.opt(1)
                    val message = if (rawMessage === JSONObject.NULL) null else rawMessage
                    val rawDetails = decoded.opt(2)
                    val details = if (rawDetails === JSONObject.NULL) null else rawDetails
                    if (code is String && (message == null || message is String)) {
                        throw q8.j_2(details, code, message as String?)
                    }
                }
            }
            throw IllegalArgumentException("Invalid envelope: $decoded")
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON", e)
        }
    }

    override fun o(): h6.h_2 {
        return this
    }

    /**
     * Writes the same two keys that m reads, so an encoded call decodes back to the method name
     * and the arguments as wrapped by za.a_2.e0. Any JSONException is rethrown as
     * IllegalArgumentException.
     */
    override fun p(methodCall: q8.m_2): ByteBuffer? {
        try {
            val json = JSONObject()
            json.put("method", methodCall.a)
            json.put("args", za.a_2.e0(methodCall.b))
            val encoded = when (val wrapped = za.a_2.e0(json)) {
                is String -> {
                    JSONObject.quote(wrapped)
                }
                else -> wrapped.toString()
            }
            return q8.x_2.d(encoded)
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON", e)
        }
    }

    override fun q(): h6.h_2 {
        return this
    }

    /**
     * The config must be an m6.d_2, or the cast throws. The method makes twelve registrations that
     * share six encoder instances, each encoder serving two classes.
     */
    fun configureEncoders(config: l6.a_2) {
        val builder = config as m6.d_2
        builder.a(l3.p_2::class.java, l3.c_2.a)
        builder.a(l3.j_2::class.java, l3.c_2.a)

        builder.a(l3.t_2::class.java, l3.f.a)
        builder.a(l3.m_2::class.java, l3.f.a)

        builder.a(l3.r_2::class.java, l3.d_2.a)
        builder.a(l3.k_2::class.java, l3.d_2.a)

        builder.a(l3.a_2::class.java, l3.b_2.a)
        builder.a(l3.i_2::class.java, l3.b_2.a)

        builder.a(l3.s_2::class.java, l3.e_2.a)
        builder.a(l3.l_2::class.java, l3.e_2.a)

        builder.a(l3.w_2::class.java, l3.g_2.a)
        builder.a(l3.o_2::class.java, l3.g_2.a)
    }

    fun currentTimeNanos(): Long {
        // The value has only millisecond resolution and follows the wall clock. For example, 1500
        // ms becomes 1,500,000,000 ns.
        return TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())
    }

    /**
     * Fetches the config only when the stored validity window has run out. It then records a
     * success or failure event and copies each recognised setting into preferences. When
     * sdkStartupConfig carries validForMs, a successful fetch also moves sdk_config_valid_till_ms
     * forward.
     */
    suspend fun refreshSdkConfig(objectFactory: ObjectFactory) {
        val config = objectFactory.get(IntentSdkConfig::class.java)
        // With no stored expiry the default is 0, so the first call always refreshes.
        if (System.currentTimeMillis() <= config.preferenceStore.getPreferences().getLong("sdk_config_valid_till_ms", 0L)) {
            Logger.log(null, "ConfigApi", "Config refresh not required")
            return
        }
        Logger.log(null, "ConfigApi", "sdk config sync is required")
        val apiManager = objectFactory.get(APIManager::class.java)
        // The merchant id must already be stored as a String; a missing or differently typed value
        // makes this cast throw.
        val merchantId = ObjectFactory.getStoredValue(MERCHANT_ID_KEY) as String
        // Only the three named test environments map across by name; RELEASE and every other value
        // go to production.
        val environment = when (getMerchantEnv(objectFactory)) {
            MerchantEnvironment.SIMULATOR_UAT -> ApiEnvironment.SIMULATOR_UAT
            MerchantEnvironment.API_STAGE -> ApiEnvironment.API_STAGE
            MerchantEnvironment.SIMULATOR_STAGE -> ApiEnvironment.SIMULATOR_STAGE
            else -> ApiEnvironment.API_PRODUCTION
        }
        // For merchantId "M1", this gives <baseUrl>/apis/pg-meta/apis/sdk/v3/merchants/M1/config.
        // The id is substituted as is, with no escaping.
        val url = StringBuilder()
            .append(environment.baseUrl)
            .append("/apis/pg-meta")
            .append("/apis/sdk/v3/merchants/{merchantId}/config".replace("{merchantId}", merchantId))
            .toString()
        val headers = LinkedHashMap<String, String>()
        // The check runs before any request is built, and the plain Exception it throws is caught
        // and logged by syncSdkConfig.
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            throw Exception("don't make network call on main thread")
        }
        val request = APIManager.createRequest(url, false, headers, null, apiManager.client)
        Logger.debug("APIManager", "making GET req: " + url)
        val response = request.execute()
        val body = response.body
        // On failure the expiry is still pushed to now plus sdk_config_valid_for_ms, so the next
        // retry waits a full window. For example, with 3600000 stored, the next refresh happens an
        // hour later. With nothing stored the window is 0, so the very next call after this
        // millisecond retries.
        if (!response.isSuccess) {
            Logger.log(null, "ConfigApi", "get sdk config failed")
            val validForMs = config.preferenceStore.getPreferences().getLong("sdk_config_valid_for_ms", 0L)
            val now = System.currentTimeMillis()
            config.preferenceStore.putLong("sdk_config_valid_till_ms", validForMs + now)
            // lastUpdateTimeStr is the stored expiry minus the window, which after the write above
            // is the moment just recorded.
            val params = hashMapOf<String, Any?>(
                "responseCode" to response.responseCode,
                "error" to (body ?: ""),
                "currentTimeStr" to Date(System.currentTimeMillis()),
                "expiresAtStr" to Date(config.preferenceStore.getPreferences().getLong("sdk_config_valid_till_ms", 0L)),
                "lastUpdateTimeStr" to Date(
                    config.preferenceStore.getPreferences().getLong("sdk_config_valid_till_ms", 0L)
                            - config.preferenceStore.getPreferences().getLong("sdk_config_valid_for_ms", 0L)
                )
            )
            try {
                // Reporting uses the companion objectFactory, not the parameter. When it is unset,
                // the SdkNotInitializedException is caught here, so a reporting problem never
                // stops the refresh.
                val reporter = requireObjectFactory().get(EventSyncManager::class.java)
                val event = reporter.createEvent("SDK_SYNC_CONFIG_FAILED")
                for ((key, value) in params) {
                    event.putData(value, key)
                }
                reporter.saveEvent(event)
            } catch (e: Exception) {
                Logger.error("EventDebug", "error in send event")
            }
            return
        }
        // The success event is saved before the body is parsed, so it is recorded even when
        // parsing fails later.
        Logger.log(null, "ConfigApi", "get sdk config success")
        try {
            val reporter = requireObjectFactory().get(EventSyncManager::class.java)
            reporter.saveEvent(reporter.createEvent("SDK_SYNC_CONFIG_SUCCESS"))
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event")
        }
        // A body that cannot be parsed returns without touching the expiry, so the next call
        // refreshes again.
        val configResponse = BaseModel.fromJsonString(body, objectFactory, SdkConfigResponse::class.java) as SdkConfigResponse?
        if (configResponse == null) {
            Logger.log(null, "ConfigApi", "not able to parse sdkConfigResponse")
            return
        }
        // Only the code "SUCCESS" applies settings; any other code leaves every stored value and
        // the expiry as they were.
        val code = configResponse.get("code") as String?
        if (code == "SUCCESS") {
            Logger.log(null, "ConfigApi", "updating config")
            val data = configResponse.get("data") as JSONObject?
            if (data != null) {
                // Each key is optional, and only the keys present overwrite stored values. A
                // wrongly typed value makes getJSONObject, getBoolean or getLong throw; settings
                // written before that key stay written, and the rest are skipped.
                try {
                    if (data.has("sdkStartupConfig")) {
                        val startupConfig = data.getJSONObject("sdkStartupConfig")
                        if (startupConfig.has("eventBatching")) {
                            val eventBatching = startupConfig.getJSONObject("eventBatching")
                            if (eventBatching.has("enabled")) {
                                config.preferenceStore.putBoolean("event_batching_enabled", eventBatching.getBoolean("enabled"))
                            }
                            if (eventBatching.has("eventIngestionEnabled")) {
                                config.preferenceStore.putBoolean(
                                    "event_batching_event_ingestion_enabled",
                                    eventBatching.getBoolean("eventIngestionEnabled")
                                )
                            }
                            if (eventBatching.has("timeoutMs")) {
                                config.preferenceStore.putLong("event_batching_timeout_ms", eventBatching.getLong("timeoutMs"))
                            }
                            if (eventBatching.has("delayMs")) {
                                config.preferenceStore.putLong("event_batching_delay_ms", eventBatching.getLong("delayMs"))
                            }
                            if (eventBatching.has("batchSize")) {
                                val batchSize = eventBatching.getInt("batchSize")
                                // The batch size is written as an Int through the raw editor, and
                                // apply() saves it asynchronously.
                                config.preferenceStore.getPreferences().edit().putInt("event_batching_batch_size_int", batchSize).apply()
                            }
                            if (eventBatching.has("localEventSizeLimit")) {
                                config.preferenceStore.putLong(
                                    "event_local_event_size_limit",
                                    eventBatching.getLong("localEventSizeLimit")
                                )
                            }
                        }
                        // The expiry moves only when validForMs is present. Without it, the old
                        // expiry, which is already in the past, stays, so every later call fetches
                        // again.
                        if (startupConfig.has("validForMs")) {
                            config.preferenceStore.putLong("sdk_config_valid_for_ms", startupConfig.getLong("validForMs"))
                            val validForMs = startupConfig.getLong("validForMs")
                            val now = System.currentTimeMillis()
                            config.preferenceStore.putLong("sdk_config_valid_till_ms", validForMs + now)
                        }
                        if (startupConfig.has("sdk_config_is_should_show_enabled")) {
                            config.preferenceStore.putBoolean(
                                "sdk_config_is_should_show_enabled",
                                startupConfig.getBoolean("sdk_config_is_should_show_enabled")
                            )
                        }
                        if (startupConfig.has("paymentOptions")) {
                            val paymentOptions = startupConfig.getJSONObject("paymentOptions")
                            if (paymentOptions.has("enabled")) {
                                config.preferenceStore.putBoolean("payment_options_is_enabled", paymentOptions.getBoolean("enabled"))
                            }
                            if (paymentOptions.has("timeoutMs")) {
                                config.preferenceStore.putLong("payment_options_api_timeout", paymentOptions.getLong("timeoutMs"))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failure while storing is reported with its localized message and then
                    // logged; it never propagates to the caller.
                    val params = HashMap<String, Any?>()
                    params["error"] = e.localizedMessage
                    try {
                        val reporter = requireObjectFactory().get(EventSyncManager::class.java)
                        val event = reporter.createEvent("SDK_SYNC_CONFIG_STORE_FAILED")
                        for ((key, value) in params) {
                            event.putData(value, key)
                        }
                        reporter.saveEvent(event)
                    } catch (e2: Exception) {
                        Logger.error("EventDebug", "error in send event")
                    }
                    Logger.error("IntentSDKConfig", "error while reading intent sdk config" + e.message)
                }
            }
        }
    }

    /**
     * Each event string is rebuilt as an AnalyticsEvent taken from the factory, and the events are
     * posted together with the SDK context as one JSON body. On a non-success response the
     * original strings are appended to storage.
     */
    suspend fun ingestEventBatch(objectFactory: ObjectFactory, authToken: String?, events: Array<String>) {
        val batch = EventIngestionRequest(authToken, events, objectFactory)
        val apiManager = objectFactory.get(APIManager::class.java)
        val environment = when (getMerchantEnv(objectFactory)) {
            MerchantEnvironment.SIMULATOR_UAT -> ApiEnvironment.SIMULATOR_UAT
            MerchantEnvironment.API_STAGE -> ApiEnvironment.API_STAGE
            MerchantEnvironment.SIMULATOR_STAGE -> ApiEnvironment.SIMULATOR_STAGE
            else -> ApiEnvironment.API_PRODUCTION
        }
        val url = environment.baseUrl + "/apis/pg-ingestion" + "/client/v1/events/batch"

        val eventJsons = ArrayList<Any?>(batch.events.size)
        val factory = batch.objectFactory
        for (eventString in batch.events) {
            val event = factory.get(AnalyticsEvent::class.java)
            try {
                val rootEvent = JSONObject(eventString)
                // A malformed event string is logged, and the event is still added below with
                // whatever fields were set before the error.
                event.put(if (!rootEvent.isNull("eventName")) rootEvent.getString("eventName") else null, "eventName")
                val eventData = if (!rootEvent.isNull("eventData")) rootEvent.getJSONObject("eventData") else null
                if (eventData != null) {
                    val keys = eventData.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // A JSON null value is JSONObject.NULL rather than Kotlin null, so it
                        // passes this check and is copied.
                        if (eventData.opt(key) != null) {
                            event.putData(eventData.opt(key), key)
                        }
                    }
                }
            } catch (e: JSONException) {
                Logger.error("Event", String.format("JSONException caught, message = {%s}", e.message))
            }
            eventJsons.add(event.json)
        }
        // The list's toString joins each element's string form as [a, b], and the result is parsed
        // back into a JSONArray. If that parse fails, "events" is put as null and the batch is
        // still sent.
        val eventsString = eventJsons.toString()
        val body = factory.get(EventBatch::class.java)
        val eventsArray = try {
            JSONArray(eventsString)
        } catch (e: JSONException) {
            Logger.error(
                "ObjectFactory",
                String.format("JSONException with msg = {%s} for the key {%s}", e.message, eventsString)
            )
            null
        }
        body.put(eventsArray, "events")
        body.put(factory.get(SdkContext::class.java).json, "sdkContext")
        // Newlines are removed from the whole serialized body before it is posted.
        val payload = body.toJsonString().replace("\n", "")

        // A null token is sent as an empty Authorization header.
        val headers = linkedMapOf("Authorization" to (batch.authToken ?: ""))
        val response = postJson(apiManager, url, payload, headers)
        if (response.isSuccess) {
            Logger.log(null, "EventApi", "events ingested")
        } else {
            Logger.log(null, "EventApi", "Failed to inject event")
            // Keep the failed events so they can be sent later
            val store = objectFactory.get(EventStorage::class.java)
            // The failed batch is joined with "@%#" and appended after any earlier stored batches.
            // For example, stored "a" plus events [b, c] gives "a@%#b@%#c". A successful post
            // leaves storage untouched.
            val refusedEvents = events.joinToString("@%#")
            // The lock is the EventSyncManager object, so this read-append-write does not
            // interleave with any other code that locks the same object.
            synchronized(EventSyncManager) {
                val storedEvents = store.getPreferences().getString("1bca992e", null)
                store.putString("1bca992e", if (storedEvents != null) storedEvents + "@%#" + refusedEvents else refusedEvents)
            }
        }
    }

    companion object {
        const val MERCHANT_ID_KEY = "com.phonepe.android.sdk.MerchantId"

        /**
         * Must be set before anything calls requireObjectFactory; while it is null, that call
         * throws SdkNotInitializedException.
         */
        @JvmField
        var objectFactory: ObjectFactory? = null

        /**
         * Each field below is a separate instance of this class. The class keeps no instance
         * state, so the instances differ only in the role their name gives them where they are
         * used.
         */
        @JvmField
        val rpcResultContinuation = IntentSdkWorker()

        @JvmField
        val messengerResponseFilter = IntentSdkWorker()

        @JvmField
        val emptyNode = IntentSdkWorker()

        @JvmField
        val firstStrongDirection = IntentSdkWorker()

        @JvmField
        val statusCodeMarshaller = IntentSdkWorker()

        @JvmField
        val systemTimeProvider = IntentSdkWorker()

        @JvmField
        val jsonMethodCodec = IntentSdkWorker()

        @JvmField
        val writableBufferAllocator = IntentSdkWorker()

        @JvmField
        val encoderConfigurator = IntentSdkWorker()

        @JvmField
        val eventApi = IntentSdkWorker()

        @JvmField
        val configApi = IntentSdkWorker()

        @JvmField
        val sessionStoreHelper = IntentSdkWorker()

        @JvmField
        val paymentAppResolver = IntentSdkWorker()

        @JvmField
        val flowIdGenerator = IntentSdkWorker()

        @JvmField
        val environmentResolver = IntentSdkWorker()

        @JvmField
        val appCommunication = IntentSdkWorker()

        @JvmField
        val sdkConfigSyncer = IntentSdkWorker()

        /**
         * The same suffix always opens the same private file, and a different suffix opens a
         * separate one.
         */
        @JvmStatic
        fun getPreferences(context: Context, suffix: String): SharedPreferences {
            // The file name is a fixed prefix followed by suffix.
            return context.getSharedPreferences(
                String.format("com.google.firebase.auth.internal.browserSignInSessionStore.%s", suffix),
                Context.MODE_PRIVATE
            )
        }

        /**
         * Keys are taken from a snapshot of all, removed through one editor, and saved
         * asynchronously by a single apply().
         */
        @JvmStatic
        fun clearPreferences(sharedPreferences: SharedPreferences) {
            val edit = sharedPreferences.edit()
            for (key in sharedPreferences.all.keys) {
                edit.remove(key)
            }
            edit.apply()
        }

        @JvmStatic
        fun getMerchantEnv(objectFactory: ObjectFactory): MerchantEnvironment {
            return ObjectFactory.getStoredValue("merchantSdkEnv") as MerchantEnvironment? ?: MerchantEnvironment.RELEASE
        }

        @JvmStatic
        fun requireObjectFactory(): ObjectFactory {
            return objectFactory ?: throw SdkNotInitializedException()
        }

        @JvmStatic
        suspend fun syncSdkConfig(worker: IntentSdkWorker) {
            try {
                Logger.log(null, "PpeInternal", "syncing config")
                val factory = requireObjectFactory()
                Logger.log(null, "APIHelperV2", "starting sync sdk config api call")
                configApi.refreshSdkConfig(factory)
            } catch (e: Exception) {
                Logger.log(e, "PpeInternal", "failure in sync config api")
            }
        }

        @JvmStatic
        fun sendAppCommStartedEvent(objectFactory: ObjectFactory, request: IntentRequest, callback: (Any?) -> Unit) {
            val params = mapOf("request" to request.data)
            try {
                val reporter = requireObjectFactory().get(EventSyncManager::class.java)
                val event = reporter.createEvent("APP_COMM_STARTED")
                for ((key, value) in params) {
                    event.putData(value, key)
                }
                reporter.saveEvent(event)
            } catch (error: Exception) {
                Logger.error("EventDebug", "error in send event")
            }
            CoroutineScope(Dispatchers.IO).launch {
                AppCommunicator.communicate(objectFactory, request, callback)
            }
        }

        @JvmStatic
        fun allocateBuffer(capacityHint: Int): m9.v_2 {
            // The hint is clamped to the range 4096 to 1048576. For example, 100 becomes 4096,
            // 10000 stays 10000, and 2000000 becomes 1048576.
            val capacity = Math.min(1048576, Math.max(4096, capacityHint))
            return m9.v_2(okio.Buffer(), capacity)
        }

        @JvmStatic
        fun getInstalledPaymentApps(objectFactory: ObjectFactory): ArrayList<InstalledApp> {
            val intent = Intent()
            intent.data = IntentUris.payUri
            val resolveInfos: List<ResolveInfo>? = PackageUtils.queryIntentActivities(objectFactory, intent)
            val installedApps = ArrayList<InstalledApp>()
            val context = ObjectFactory.context
            if (context != null && resolveInfos != null) {
                val packageManager = context.packageManager
                for (resolveInfo in resolveInfos) {
                    val activityInfo = resolveInfo.activityInfo
                    val packageName = activityInfo.packageName
                    val label = packageManager.getApplicationLabel(activityInfo.applicationInfo).toString()
                    val versionCode = PackageUtils.getVersionCode(objectFactory, packageName)
                    installedApps.add(
                        InstalledApp(
                            packageName,
                            label,
                            versionCode
                        )
                    )
                }
            }
            return installedApps
        }

        @JvmStatic
        fun generateFlowId(objectFactory: ObjectFactory, requestedFlowId: String) {
            val maxLength = 64
            val sanitized = Pattern.compile("[^A-Za-z0-9]").matcher(requestedFlowId).replaceAll("")
            val flowId = sanitized.take(maxLength)
            ObjectFactory.storeValue(flowId, "flowId")
        }
    }
}
