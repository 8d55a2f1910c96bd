package example

import analytics.IntentSdkConfig
import environment.MerchantEnvironment
import events.EventSyncManager
import network.ApiEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.IntentSdk
import sdk.IntentSdkWorker
import server.SdkServer
import java.io.File

/**
 * The host app's part, run under Robolectric: starts the stand-in server with a config file, starts
 * the SDK, records the named events, waits until the batching loop has sent them, then prints the
 * config that the SDK stored and the batches that the server received. Inputs are system properties:
 * config, merchant, flowId, env (a MerchantEnvironment) and events (comma-separated); see README.md.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val server = SdkServer(File(System.getProperty("config", "stubs/server/sample-config.json")))
        ApiEnvironment.values().forEach { System.setProperty("sdk.baseUrl.${it.name}", server.baseUrl) }
        val merchantId = System.getProperty("merchant", "merchant-1")
        val names = System.getProperty("events", "PAYMENT_STARTED,PAYMENT_DONE").split(",")
        val environment = MerchantEnvironment.valueOf(System.getProperty("env", "RELEASE"))
        val job = IntentSdk.init(RuntimeEnvironment.getApplication(), merchantId, System.getProperty("flowId", "order-42"), environment)

        val sync = IntentSdkWorker.requireObjectFactory().get(EventSyncManager::class.java)
        names.forEach { sync.saveEvent(sync.createEvent(it)) }
        val deadline = System.currentTimeMillis() + 60000
        while (System.currentTimeMillis() < deadline &&
            !server.eventsOf(merchantId).map { it.getString("eventName") }.containsAll(names)
        ) {
            Thread.sleep(100)
        }

        println("== config stored by the SDK")
        IntentSdkConfig().storage.prefs.all.toSortedMap().forEach { (key, value) -> println("$key = $value") }
        println("== batches received by the server")
        server.batches.forEach { (merchant, events) -> println("merchant $merchant: ${events.toString(2)}") }
        job.cancel()
        server.stop()
    }
}
