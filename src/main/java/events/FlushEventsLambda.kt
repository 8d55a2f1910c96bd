/*
 * Runs one of two event maintenance jobs chosen by mode. Mode 0 refreshes the SDK config and then
 * wipes the stored events once they pass the local size limit, and any other mode runs
 * EventSyncManager's batching loop; failures in the factory work are logged rather than thrown.
 */
package events

import logging.Logger
import storage.EventStorage
import sdk.IntentSdkWorker

class FlushEventsLambda(private val mode: Int) {
    suspend fun invoke() {
        when(mode) {
            0 -> {
                // Called outside the try, so a failure here reaches the caller and skips the size
                // check.
                IntentSdkWorker.syncSdkConfig(IntentSdkWorker.configApi)
                try {
                    val factory = IntentSdkWorker.requireObjectFactory()
                    val eventStorage = factory.get(EventStorage::class.java)
                    val eventStorageStr =
                        eventStorage.prefs.getString("1bca992e", null)
                    if (!eventStorageStr.isNullOrBlank()
                        && factory.get(EventSyncManager::class.java)
                            .exceedsLocalSizeLimit(eventStorageStr)
                    ) {
                        Logger.log(null, "PpeInternal", "flushing all events")
                        // Clearing the whole prefs drops every stored event at once, so when
                        // batching is enabled the flush event saved next starts a fresh string.
                        factory.get(EventStorage::class.java)
                            .prefs.edit().clear().commit()
                        try {
                            val sync = factory.get(EventSyncManager::class.java)
                            sync.saveEvent(sync.createEvent("SDK_EVENTS_FLUSHED"))
                        } catch (e: Exception) {
                            Logger.warn("EventDebug", "error in send event")
                        }
                    }
                } catch (e: Exception) {
                    Logger.log(e, "PpeInternal", "failure while checking local event size limit")
                }
            }
            else -> {
                try {
                    Logger.log(null, "PpeInternal", "syncing events")
                    val factory = IntentSdkWorker.requireObjectFactory()
                    val sync = factory.get(EventSyncManager::class.java)
                    // Suspends until the loop ends, or returns at once if a loop is already
                    // running or batching is disabled.
                    sync.runBatchingLoop()
                } catch (e: Exception) {
                    Logger.log(e, "PpeInternal", "failure in event api")
                }
            }
        }
    }
}
