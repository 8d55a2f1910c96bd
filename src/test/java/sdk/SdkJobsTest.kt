/*
 * Drives the SDK end to end under Robolectric against SdkServer instances and one raw HttpServer.
 * It covers config sync and its validity, event saving and enrichment, the batching loop, the
 * local-size flush, payment-app lookup, flow IDs, environment routing, app communication and
 * per-suffix preferences. ObjectFactory's companion values and the base-URL system properties
 * outlive a single test, so reset() clears them first and server() repoints every environment at
 * the newest server. Helpers run the suspending calls with runBlocking on Dispatchers.IO and read
 * the two preference files directly.
 */
package sdk

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import common.SdkNotInitializedException
import core.ObjectFactory
import environment.MerchantEnvironment
import events.EventSyncManager
import events.FlushEventsLambda
import intents.IntentUris
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import network.ApiEnvironment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import request.IntentRequest
import server.SdkServer
import storage.EventStorage
import analytics.IntentSdkConfig
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every server that server() makes, all stopped after each test.
     */
    private val servers = ArrayList<SdkServer>()
    /**
     * Holds the job from IntentSdk.init, which stop() cancels and joins so its loop can't run into
     * the next test.
     */
    private var job: Job? = null

    @Before
    fun reset() {
        // Clearing the factory makes requireObjectFactory throw again, and the first test checks
        // this before init.
        IntentSdkWorker.objectFactory = null
        EventSyncManager.eventJobRunning = false
        // These values sit in a static map. Left over, one test's flow ID, transaction ID or
        // environment would show up in the next test's events or requests.
        listOf("flowId", "transactionId", "merchantSdkEnv").forEach { ObjectFactory.storeValue(null, it) }
    }

    @After
    fun stop() {
        // Waits until the job has finished before the servers are stopped.
        runBlocking { job?.cancelAndJoin() }
        servers.forEach { it.stop() }
    }

    /** A stand-in server for merchant "m1" with these eventBatching settings, as every environment's base URL. */
    private fun server(eventBatching: String = """{"delayMs":50,"timeoutMs":3000,"batchSize":6}"""): SdkServer {
        val file = File.createTempFile("config", ".json").apply { deleteOnExit() }
        // Only merchant m1 has an entry, and the failure test relies on "unknown" having none.
        // validForMs 60000 drives the validity checks.
        file.writeText("""{"m1":{"eventBatching":$eventBatching,"validForMs":60000}}""")
        return SdkServer(file).also { s ->
            servers.add(s)
            // Sets every environment's property, so the server created last wins until a test
            // overrides one property.
            ApiEnvironment.values().forEach { System.setProperty("sdk.baseUrl.${it.name}", s.baseUrl) }
        }
    }

    /**
     * A new ObjectFactory also sets the static ObjectFactory.context to the test app, and
     * PreferenceStore needs that context before any prefs file is opened.
     */
    private fun factory(merchantId: String = "m1") = ObjectFactory(app).also {
        IntentSdkWorker.objectFactory = it
        ObjectFactory.storeValue(merchantId, IntentSdkWorker.MERCHANT_ID_KEY)
    }

    private fun config() = IntentSdkConfig().storage.prefs
    private fun stored() = EventStorage().prefs.getString("1bca992e", null)
    /**
     * Events are stored as one string joined by "@%#". When nothing is stored, the result is an
     * empty list.
     */
    private fun storedNames() = stored()?.split("@%#")?.map { JSONObject(it).getString("eventName") } ?: emptyList()
    /**
     * Both helpers block the test thread until the suspending call returns, so the tests below
     * rely on runBatchingLoop returning under the settings they write first.
     */
    private fun sync() = runBlocking(Dispatchers.IO) { IntentSdkWorker.syncSdkConfig(IntentSdkWorker.configApi) }
    private fun loop(objectFactory: ObjectFactory) =
        runBlocking(Dispatchers.IO) { objectFactory.get(EventSyncManager::class.java).runBatchingLoop() }

    /**
     * Polls every 20 ms and fails the test once 10 seconds pass without the condition holding.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Calls createEvent and then saveEvent, as the host app does, so each event goes through the
     * SDK's enrichment and its enabled checks.
     */
    private fun save(objectFactory: ObjectFactory, vararg names: String) {
        val sync = objectFactory.get(EventSyncManager::class.java)
        names.forEach { sync.saveEvent(sync.createEvent(it)) }
    }

    @Test
    fun startSyncsTheConfigAndSendsRecordedEvents() {
        assertThrows(SdkNotInitializedException::class.java) { IntentSdkWorker.requireObjectFactory() }
        val server = server()
        job = IntentSdk.init(app, "m1", "flow-1", MerchantEnvironment.RELEASE)
        save(IntentSdkWorker.requireObjectFactory(), "PAYMENT_STARTED")
        // The batching loop that init started sends the event by itself, and await allows it up to
        // 10 s.
        await { server.eventsOf("m1").any { it.getString("eventName") == "PAYMENT_STARTED" } }
        // The value 6 comes from the served batchSize, which shows that the job's config sync
        // wrote the served settings.
        assertEquals(6, config().getInt("event_batching_batch_size_int", 0))
        // flow-1 arrives as flow1 because the hyphen is dropped, as flowIdKeepsAlphanumericsUpTo64
        // also shows.
        assertEquals("flow1", server.eventsOf("m1").first().getJSONObject("eventData").getString("flowId"))
    }

    @Test
    fun configSyncStoresTheServedConfigAndHonoursItsValidity() {
        // Each served field maps to one stored key. For example, batchSize 4 goes to
        // event_batching_batch_size_int and localEventSizeLimit 7 goes to
        // event_local_event_size_limit.
        val server = server("""{"enabled":true,"eventIngestionEnabled":false,"timeoutMs":900,"delayMs":80,"batchSize":4,"localEventSizeLimit":7}""")
        factory()
        sync()
        // The second sync falls inside the 60000 ms validity, so the GET count checked below stays
        // at one.
        sync()
        val prefs = config()
        assertTrue(prefs.getBoolean("event_batching_enabled", false))
        assertFalse(prefs.getBoolean("event_batching_event_ingestion_enabled", true))
        assertEquals(900L, prefs.getLong("event_batching_timeout_ms", 0))
        assertEquals(80L, prefs.getLong("event_batching_delay_ms", 0))
        assertEquals(4, prefs.getInt("event_batching_batch_size_int", 0))
        assertEquals(7L, prefs.getLong("event_local_event_size_limit", 0))
        assertEquals(60000L, prefs.getLong("sdk_config_valid_for_ms", 0))
        // Valid-till is the fetch time plus validForMs 60000. After allowing 10 s for the test's
        // own run, it must still be over now + 50000.
        assertTrue(prefs.getLong("sdk_config_valid_till_ms", 0) > System.currentTimeMillis() + 50000)
        assertEquals(1, server.requests.count { it.startsWith("GET") })
    }

    @Test
    fun failedConfigFetchPushesTheExpiryAndIsReported() {
        server()
        // m1 is the server's only merchant, so the config fetch for "unknown" fails.
        factory("unknown")
        // With a validity of 30000 stored, the failed fetch still moves valid-till to at most now
        // + 30000. The lower bound of 20000 leaves room for elapsed time.
        config().edit().putLong("sdk_config_valid_for_ms", 30000).commit()
        sync()
        val validTill = config().getLong("sdk_config_valid_till_ms", 0)
        assertTrue(validTill > System.currentTimeMillis() + 20000 && validTill <= System.currentTimeMillis() + 30000)
        // The failure is recorded as the single event in the local store.
        assertEquals(listOf("SDK_SYNC_CONFIG_FAILED"), storedNames())
    }

    @Test
    fun configThatIsNotJsonOrNotSuccessWritesNothing() {
        // These bodies are served in order, one per request: first text that isn't JSON, then JSON
        // whose code is FAILED.
        val bodies = ArrayDeque(listOf("not json", """{"code":"FAILED","data":{"sdkStartupConfig":{"validForMs":5}}}"""))
        // Port 0 lets the system pick a free loopback port.
        val raw = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        raw.createContext("/") { exchange ->
            val body = bodies.removeFirst().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        raw.start()
        try {
            // Only API_PRODUCTION is pointed here, because the default environment RELEASE reaches
            // that one.
            System.setProperty("sdk.baseUrl.API_PRODUCTION", "http://localhost:${raw.address.port}")
            factory()
            repeat(2) { sync() }
            // Both bodies were taken, so the first bad response didn't stop the second sync from
            // fetching.
            assertTrue(bodies.isEmpty())
            // Neither response stores a validity period or an expiry.
            assertFalse(config().contains("sdk_config_valid_for_ms"))
            assertFalse(config().contains("sdk_config_valid_till_ms"))
        } finally {
            // The server is stopped with no delay inside finally, so a failed assertion doesn't
            // leave the port open.
            raw.stop(0)
        }
    }

    @Test
    fun savedEventsAreEnrichedUnlessBatchingOrIngestionIsOff() {
        val objectFactory = factory()
        // flow-9 is stored as flow9. The transactionId and sessionId set below are read when each
        // event is created.
        IntentSdkWorker.generateFlowId(objectFactory, "flow-9")
        ObjectFactory.storeValue("tx-1", "transactionId")
        ObjectFactory.sessionId = "ab-cd"
        save(objectFactory, "A", "B")
        // Two events, split on "@%#" and kept in saved order.
        val (a, b) = stored()!!.split("@%#").map { JSONObject(it) }
        assertEquals("A", a.getString("eventName"))
        assertEquals("flow9", a.getJSONObject("eventData").getString("flowId"))
        assertEquals("tx-1", a.getJSONObject("eventData").getString("transactionId"))
        // No merchant order ID was stored, so the event has no such field.
        assertFalse(a.getJSONObject("eventData").has("merchantOrderId"))
        // The session ID loses its hyphen as well, so ab-cd becomes abcd.
        assertEquals("abcd", a.getString("sessionId"))
        // Each created event takes the next counter value, so B's counter is A's plus one.
        assertEquals(a.getLong("sdkEventCounter") + 1, b.getLong("sdkEventCounter"))

        for (flag in listOf("event_batching_enabled", "event_batching_event_ingestion_enabled")) {
            // The store is wiped and the config is cleared down to one false flag, so each flag is
            // checked on its own. Either flag alone turns saving off.
            EventStorage().prefs.edit().clear().commit()
            config().edit().clear().putBoolean(flag, false).commit()
            save(objectFactory, "C")
            assertNull(stored())
        }
    }

    @Test
    fun aBatchSendsTheFirstEventsAndKeepsTheRestInOrder() {
        val server = server()
        val objectFactory = factory()
        // Sets batch size 6, a 300 ms delay and a 100 ms timeout. The test relies on loop()
        // returning under these values.
        config().edit().putInt("event_batching_batch_size_int", 6).putLong("event_batching_delay_ms", 300)
            .putLong("event_batching_timeout_ms", 100).commit()
        save(objectFactory, *Array(10) { "E$it" })
        // With batching off, the first loop() sends nothing, and the exact list checked below
        // confirms it.
        config().edit().putBoolean("event_batching_enabled", false).commit()
        loop(objectFactory)
        config().edit().putBoolean("event_batching_enabled", true).commit()
        loop(objectFactory)
        // Ten events with batch size 6: E0 to E5 go out, and E6 to E9 stay stored in saved order.
        assertEquals((0..5).map { "E$it" }, server.eventsOf("m1").map { it.getString("eventName") })
        assertEquals((6..9).map { "E$it" }, storedNames())
    }

    @Test
    fun aFailedPostKeepsTheBatchAndUnparseableEventsStillGoOut() {
        val server = server()
        val objectFactory = factory()
        config().edit().putLong("event_batching_delay_ms", 300).putLong("event_batching_timeout_ms", 100).commit()
        save(objectFactory, "KEPT")
        // A POST to an unknown path fails, and KEPT must stay stored.
        System.setProperty("sdk.baseUrl.API_PRODUCTION", server.baseUrl + "/missing")
        loop(objectFactory)
        assertEquals(listOf("KEPT"), storedNames())
        // The URL of a server that was just stopped refuses connections. This is a different kind
        // of failure, and it must also keep the batch.
        System.setProperty("sdk.baseUrl.API_PRODUCTION", server().also { it.stop() }.baseUrl)
        loop(objectFactory)
        assertEquals(listOf("KEPT"), storedNames())

        System.setProperty("sdk.baseUrl.API_PRODUCTION", server.baseUrl)
        // Replaces the store with text that isn't JSON. It is still posted as the server's only
        // event, and the store is emptied.
        EventStorage()["1bca992e"] = "{broken"
        loop(objectFactory)
        assertEquals(1, server.eventsOf("m1").size)
        assertNull(stored())
    }

    @Test
    fun flushEmptiesTheStoreOnlyOverTheLocalLimit() {
        val objectFactory = factory()
        // A valid-till of Long.MAX_VALUE keeps the stored config current for the flush, and the
        // limit is set to 3.
        config().edit().putLong("sdk_config_valid_till_ms", Long.MAX_VALUE).putLong("event_local_event_size_limit", 3).commit()
        save(objectFactory, "A", "B", "C")
        // Three events at a limit of three are not over it, so nothing is flushed.
        runBlocking(Dispatchers.IO) { FlushEventsLambda(0).invoke() }
        assertEquals(listOf("A", "B", "C"), storedNames())
        save(objectFactory, "D")
        runBlocking(Dispatchers.IO) { FlushEventsLambda(0).invoke() }
        // The fourth event puts the store over the limit, so all four are dropped and one
        // SDK_EVENTS_FLUSHED event is recorded.
        assertEquals(listOf("SDK_EVENTS_FLUSHED"), storedNames())

        val sync = objectFactory.get(EventSyncManager::class.java)
        config().edit().putLong("event_local_event_size_limit", 0).commit()
        // With limit 0, a blank string counts as no events, while "a" is one event and exceeds the
        // limit.
        assertFalse(sync.exceedsLocalSizeLimit(" "))
        assertTrue(sync.exceedsLocalSizeLimit("a"))
        config().edit().putLong("event_local_event_size_limit", 2).commit()
        // With limit 2, two "@%#"-joined entries stay within the limit and three exceed it.
        assertFalse(sync.exceedsLocalSizeLimit("a@%#b"))
        assertTrue(sync.exceedsLocalSizeLimit("a@%#b@%#c"))
    }

    private fun installPaymentApp(intent: Intent) {
        // Registers pay.app with label Pay App and version code 42 on Robolectric's package
        // manager, and makes the given intent resolve to its Pay activity.
        val appInfo = ApplicationInfo().apply { packageName = "pay.app"; nonLocalizedLabel = "Pay App" }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "pay.app"; applicationInfo = appInfo; longVersionCode = 42
        })
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "pay.app"; name = "Pay"; applicationInfo = appInfo }
        })
    }

    @Test
    fun installedPaymentAppsAreThoseAnsweringThePayUri() {
        val objectFactory = factory()
        // No app answers the pay URI yet, so the list is empty.
        assertEquals(emptyList<Any>(), IntentSdkWorker.getInstalledPaymentApps(objectFactory))
        installPaymentApp(Intent().setData(IntentUris.payUri))
        val app = IntentSdkWorker.getInstalledPaymentApps(objectFactory).single()
        // The package name, label and version code come from the installed PackageInfo and
        // ApplicationInfo.
        assertEquals(listOf("pay.app", "Pay App", 42L), listOf(app.packageName, app.label, app.versionCode))
    }

    @Test
    fun flowIdKeepsAlphanumericsUpTo64() {
        // order-12_AB loses its - and _ and becomes order12AB, which is 9 characters, so only 55
        // of the 70 x's fit within 64.
        IntentSdkWorker.generateFlowId(factory(), "order-12_AB" + "x".repeat(70))
        assertEquals("order12AB" + "x".repeat(55), ObjectFactory.getValue("flowId"))
    }

    @Test
    fun eachMerchantEnvironmentReachesItsApiEnvironment() {
        val objectFactory = factory()
        // With no environment stored, since reset() removed it, RELEASE is the default.
        assertEquals(MerchantEnvironment.RELEASE, IntentSdkWorker.getMerchantEnv(objectFactory))
        val apiOf = mapOf(
            MerchantEnvironment.RELEASE to ApiEnvironment.API_PRODUCTION,
            MerchantEnvironment.SIMULATOR_UAT to ApiEnvironment.SIMULATOR_UAT,
            MerchantEnvironment.API_STAGE to ApiEnvironment.API_STAGE,
            MerchantEnvironment.SIMULATOR_STAGE to ApiEnvironment.SIMULATOR_STAGE
        )
        // Makes four servers, one per API environment. The next line points each property at its
        // own server, overriding server()'s last-wins setting.
        val serverOf = apiOf.values.associateWith { server() }
        apiOf.values.forEach { System.setProperty("sdk.baseUrl.${it.name}", serverOf.getValue(it).baseUrl) }
        for ((merchantEnv, apiEnv) in apiOf) {
            // RELEASE comes first and needs no stored value, because it is the default.
            if (merchantEnv != MerchantEnvironment.RELEASE) ObjectFactory.storeValue(merchantEnv, "merchantSdkEnv")
            // Clearing the config removes the validity, so every sync fetches again.
            config().edit().clear().commit()
            sync()
            // Only the matching server receives exactly this GET, whose path carries merchant m1.
            assertEquals(listOf("GET /apis/pg-meta/apis/sdk/v3/merchants/m1/config"), serverOf.getValue(apiEnv).requests)
        }
    }

    @Test
    fun appCommunicationReportsAndOpensThePayUri() {
        val objectFactory = factory()
        val uri = "upi://pay?pa=shop@bank"
        // Callback results are awaited through futures with a 10 s limit.
        val outcome = CompletableFuture<Any?>()
        IntentSdkWorker.sendAppCommStartedEvent(objectFactory, IntentRequest(uri)) { outcome.complete(it) }
        // No app resolves the URI, so the callback gets false.
        assertEquals(false, outcome.get(10, TimeUnit.SECONDS))

        installPaymentApp(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        val opened = CompletableFuture<Any?>()
        IntentSdkWorker.sendAppCommStartedEvent(objectFactory, IntentRequest(uri)) { opened.complete(it) }
        assertEquals(true, opened.get(10, TimeUnit.SECONDS))
        // Robolectric records the started activity, and its data is the request's pay URI.
        assertEquals(Uri.parse(uri), shadowOf(app).nextStartedActivity.data)
        // Each call, whether an app opened or not, saves one APP_COMM_STARTED event.
        assertEquals(listOf("APP_COMM_STARTED", "APP_COMM_STARTED"), storedNames())
        // The first event carries the request's pay URI under the key request.
        assertEquals(uri, JSONObject(stored()!!.split("@%#")[0]).getJSONObject("eventData").getString("request"))
    }

    @Test
    fun sessionStorePreferencesAreKeptPerSuffixAndCleared() {
        // commit() writes synchronously, so the next read sees both values.
        IntentSdkWorker.getPreferences(app, "one").edit().putString("a", "1").putString("b", "2").commit()
        // A different suffix reads a separate file, and that file is empty.
        assertTrue(IntentSdkWorker.getPreferences(app, "two").all.isEmpty())
        val one = IntentSdkWorker.getPreferences(app, "one")
        assertEquals("1", one.getString("a", null))
        IntentSdkWorker.clearPreferences(one)
        // After clearing, a fresh lookup for the same suffix finds nothing.
        assertTrue(IntentSdkWorker.getPreferences(app, "one").all.isEmpty())
    }
}
