/*
 * Queues analytics events as one separator-joined string under a single pref key and sends them in
 * fixed-size batches from a time-limited loop. saveEvent enriches each event with factory values,
 * the session id and a process-wide counter, then appends it under a lock on the companion object.
 * sendBatch takes the whole string under that same lock, clears the storage, sends the first
 * batchSize events and appends the rest back. runBatchingLoop repeats sendBatch while a network is
 * up, pausing between rounds, until a scheduled timer ends it, and the shared eventJobRunning flag
 * stops a second loop from starting. initialize must run first, because most methods read the
 * late-initialized factory.
 */
package events

import analytics.AnalyticsEvent
import analytics.EventFields
import analytics.IntentSdkConfig
import android.content.Context
import android.net.ConnectivityManager
import com.phonepe.intent.sdk.core.ObjectFactoryInitializationStrategy
import core.InitializationParams
import core.ObjectFactory
import kotlinx.coroutines.delay
import logging.Logger
import org.json.JSONObject
import storage.EventStorage
import sdk.IntentSdkWorker
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

/**
 * This manages events publishing.
 * We maintain a counter shared by all events
 * To persist the events there is a prefKey called "1bca992e"
 * Stored events are joined by "@%#" and sent in batches
 */
class EventSyncManager : ObjectFactoryInitializationStrategy {

    companion object {
        /**
         * Shared by all instances; runBatchingLoop sets it on entry and clears it in its finally
         * block or when batching is disabled, so a new loop can start only after the running one
         * has ended.
         */
        var eventJobRunning = false
        /**
         * Process-wide counter that enrichEvent stamps on each event it enriches, starting at 0
         * and rising by one per event across all instances.
         */
        val eventCounter = AtomicLong()
    }

    /**
     * Set by initialize; reading it earlier throws, which saveEvent's catch turns into a log line.
     */
    private lateinit var objectFactory: ObjectFactory

    override fun initialize(objectFactory: ObjectFactory, params: InitializationParams?) {
        this.objectFactory = objectFactory
    }

    override fun isReusable(): Boolean {
        return true
    }

    /**
     * Gets an event from the factory and stores the name under the eventName field, passing the
     * value before the key, as enrichEvent's puts do.
     */
    fun createEvent(eventName: String): AnalyticsEvent {
        val event = objectFactory.get(AnalyticsEvent::class.java)
        event.putString(eventName, "eventName")
        return event
    }

    /**
     * Sends at most batchSize stored events and leaves the rest stored. With batchSize 6 and nine
     * stored events, events 0 to 5 are sent, and events 6, 7 and 8 are joined back into a string
     * of three that is appended after whatever was saved while this call ran. With exactly six
     * events nothing is written back, and with four a batch of four is sent.
     */
    private suspend fun sendBatch(eventStorage: EventStorage, batchSize: Int) {
        // Read and cleared under the lock that saveEvent takes, so no event saved in between is erased.
        val joinedEvents: String = synchronized(EventSyncManager) {
            val storedEvents: String? = eventStorage.prefs.getString("1bca992e", null)
            if (storedEvents.isNullOrBlank()) {
                Logger.log(null, "EventIng", "no event to sync")
                // Returns from sendBatch itself, since the synchronized lambda is inlined, so
                // nothing is cleared or sent.
                return
            }
            // Clears every key in these prefs, not only the event key.
            eventStorage.prefs.edit().clear().commit()
            storedEvents
        }

        val eventList = joinedEvents.split("@%#")

        val batch = Array(min(batchSize, eventList.size)) { "" }
        var overflowCount = 0
        if (eventList.size >= batchSize) {
            for (i in 0 until batchSize) {
                batch[i] = eventList[i]
            }
            val saveBackString = StringBuilder()
            // Stops one short of the end, so the last overflow event is added below without a
            // trailing separator.
            for (i in batchSize until eventList.size - 1) {
                saveBackString.append(eventList[i])
                saveBackString.append("@%#")
                overflowCount++
            }
            if (eventList.size > batchSize) {
                saveBackString.append(eventList[eventList.size - 1])
                overflowCount++
            }
            Logger.debug(
                "EventIng",
                "total events = ${eventList.size}, " +
                        "batch made of size = ${batch.size}, " +
                        "events getting saved back into pref = $overflowCount"
            )
            if (saveBackString.isNotEmpty()) {
                val saveBackStringStr = saveBackString.toString()
                synchronized(EventSyncManager) {
                    var existingEvents = eventStorage.prefs.getString("1bca992e", null)
                    existingEvents = if (existingEvents != null) "$existingEvents@%#$saveBackStringStr" else saveBackStringStr
                    eventStorage["1bca992e"] = existingEvents
                }
            }
        } else if (eventList.isNotEmpty()) {
            Logger.log(null, "EventIng", "submitting smaller batch of size ${eventList.size}")
            eventList.forEachIndexed { index, s ->
                batch[index] = s
            }
        }
        // call ingest event
        val networkCall = IntentSdkWorker.eventApi
        // A missing primer token is sent as an empty string.
        val primer = ObjectFactory.getValue("KEY_PRIMER_TOKEN") as String?
            ?: ""
        try {
            networkCall.ingestEventBatch(objectFactory, primer, batch)
        } catch (e: IOException) {
            // A send that doesn't reach the server keeps its batch, as a failed answer does.
            synchronized(EventSyncManager) {
                val storedEvents = eventStorage.prefs.getString("1bca992e", null)
                val batchString = batch.joinToString("@%#")
                eventStorage["1bca992e"] = if (storedEvents != null) "$storedEvents@%#$batchString" else batchString
            }
            // Rethrown so that runBatchingLoop's catch ends the loop after the batch is stored
            // again.
            throw e
        }
    }

    /**
     * Runs a loop that sends the events saved in pref in batches
     * whenever the network is available, waiting between rounds,
     * until the batching timeout has passed.
     */
    suspend fun runBatchingLoop() {
        if (eventJobRunning) {
            Logger.log(null, "EventIng", "event job is already running, ignoring")
            return
        }
        eventJobRunning = true
        val eventStorage = objectFactory.get(EventStorage::class.java)
        val executor = Executors.newSingleThreadScheduledExecutor()

        val config = this.objectFactory.get(IntentSdkConfig::class.java)
        if (!config.storage.prefs.getBoolean(
                "event_batching_enabled",
                true
            )
        ) {
            Logger.log(null, "EventIng", "event batching not enabled")
            eventJobRunning = false
            return
        }
        // With the defaults of 15000 ms between rounds and a 600000 ms timeout, the loop runs at
        // most about 40 rounds and moves up to 6 events per round, so roughly 240 events before it
        // stops.
        val delayTime = config.storage.prefs.getLong(
            "event_batching_delay_ms",
            15000L
        )
        val eventBatchingTimeout = config.storage.prefs.getLong(
            "event_batching_timeout_ms",
            600000L
        )

        val eventBatchingBatchSize = config.storage.prefs.getInt(
            "event_batching_batch_size_int",
            6
        )

        // The timer's Runnable, on the executor thread, stops this loop through this flag.
        var keepRunning = true
        // The timer cancels no send or delay in progress; the loop sees the flag only at its next
        // check, up to one round later.
        executor.schedule(Runnable {
            keepRunning = false
            executor.shutdown()
        }, eventBatchingTimeout, TimeUnit.MILLISECONDS)
        try {
            while (keepRunning) {
                // activeNetworkInfo is null when there is no network, and a network that is still
                // connecting counts as available.
                val networkInfo = (ObjectFactory.context.getSystemService(Context.CONNECTIVITY_SERVICE)
                        as ConnectivityManager).activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnectedOrConnecting) {
                    Logger.log(null, "EventIng", "submitting event batch")
                    sendBatch(eventStorage, eventBatchingBatchSize)
                } else {
                    Logger.log(null, "EventIng", "network not available for event ingestion")
                }
                delay(delayTime)
            }
        } catch (ex: Exception) {
            // Any exception, including the IOException that sendBatch rethrows, ends the loop here
            // instead of reaching the caller.
            Logger.log(ex, "EventIng", "caught error in event ingestion")
        } finally {
            Logger.log(null, "EventIng", "event sync can now happen again")
            eventJobRunning = false
        }
    }

    /**
     * Enrich event data with some of the sdk properties
     * @param analyticsEvent event to be enriched
     */
    internal fun enrichEvent(analyticsEvent: AnalyticsEvent) {
        // Each of the four values is copied only when the factory holds one; EventFields.put gets
        // the event's eventData object and its root along with the key and value.
        ObjectFactory.getValue("transactionId")?.let {
            EventFields.put(
                analyticsEvent.get("eventData") as JSONObject?,
                analyticsEvent.root,
                "transactionId",
                it
            )
        }

        ObjectFactory.getValue("merchantOrderId")?.let {
            EventFields.put(
                analyticsEvent.get("eventData") as JSONObject?,
                analyticsEvent.root,
                "merchantOrderId",
                it
            )
        }

        ObjectFactory.getValue("merchantUserId")?.let {
            EventFields.put(
                analyticsEvent.get("eventData") as JSONObject?,
                analyticsEvent.root,
                "merchantUserId",
                it
            )
        }

        ObjectFactory.getValue("flowId")?.let {
            EventFields.put(
                analyticsEvent.get("eventData") as JSONObject?,
                analyticsEvent.root,
                "flowId",
                it
            )
        }

        // Hyphens are dropped, so ab-12 becomes ab12; without a session id an empty string is
        // stored.
        val sessionId = ObjectFactory.sessionId?.replace("-", "") ?: ""
        analyticsEvent.put(sessionId, "sessionId")
        // getAndIncrement gives this event the current count before advancing, so the first
        // enriched event gets 0.
        analyticsEvent.put(eventCounter.getAndIncrement(), "sdkEventCounter")
    }

    /**
     * Save events in prefs
     * @param event event to save
     */
    fun saveEvent(event: AnalyticsEvent) {
        // Any failure, from a missing factory to a storage error, is logged and the event is
        // dropped.
        try {
            val objectFactory = IntentSdkWorker.requireObjectFactory()
            // When batching is off, the event is neither enriched nor stored, and the counter does
            // not advance.
            if (isBatchingEnabled()) {
                enrichEvent(event)
                val eventStr = event.toJson()
                Logger.log(null, "EventIng", "new event to save= $eventStr")
                val eventStorage =
                    objectFactory.get(EventStorage::class.java)
                // Read and written under one lock, so sendBatch can't clear the events in between.
                synchronized(EventSyncManager) {
                    var eventStorageStr =
                        eventStorage.prefs.getString("1bca992e", null)
                    eventStorageStr = if (eventStorageStr != null) "$eventStorageStr@%#$eventStr" else eventStr
                    eventStorage["1bca992e"] = eventStorageStr
                }
            }
        } catch (e: Exception) {
            Logger.log(e, "EventIng", "exception while saving event")
        }
    }

    /**
     * True only when both flags are true; each flag defaults to true when unset, and a null config
     * gives false.
     */
    internal fun isBatchingEnabled(): Boolean {
        val config = objectFactory.get(IntentSdkConfig::class.java)
        if (config != null) {
            val sharedPreferences = config.storage.prefs
            if (sharedPreferences.getBoolean(
                    "event_batching_enabled",
                    true
                ) &&
                config.storage.prefs.getBoolean(
                    "event_batching_event_ingestion_enabled",
                    true
                )
            ) return true
        }
        return false
    }

    /**
     * Counts events as separators plus one and compares the count with
     * event_local_event_size_limit, default 100. For a@%#b@%#c the separator is found at 1 and 5,
     * giving a count of 3. A null or blank string counts as 0, and the default limit is exceeded
     * only from 101 events.
     */
    internal fun exceedsLocalSizeLimit(storedEvents: String?): Boolean {
        val config = objectFactory.get(IntentSdkConfig::class.java)
        val localEventSizeLimit = config.storage.prefs.getLong(
            "event_local_event_size_limit",
            100L
        )
        val eventCount = run {
            if (storedEvents.isNullOrBlank()) return@run 0
            var start = 0
            var count = 1 // there would at least one
            while (start != -1) {
                start = storedEvents.indexOf("@%#", start)
                if (start != -1) {
                    start += 3 // @%# is 3 chars
                    count++
                }
            }
            return@run count
        }
        return eventCount > localEventSizeLimit
    }
}
