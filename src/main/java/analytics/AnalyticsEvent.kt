package analytics

import models.BaseModel
import org.json.JSONObject
import storage.PreferenceStore

/** An event: "eventName" and other top-level fields on the root, the rest in its "eventData" object. */
class AnalyticsEvent : BaseModel() {
    val root: JSONObject
        get() = json

    fun putString(value: String?, key: String) = put(value, key)

    fun putData(value: Any?, key: String) = EventFields.put(get("eventData") as JSONObject?, root, key, value)

    fun toJson(): String = toJsonString()
}

object EventFields {
    /** Puts key into eventData, creating that object in root when there is none. */
    fun put(eventData: JSONObject?, root: JSONObject, key: String, value: Any?) {
        (eventData ?: JSONObject().also { root.put("eventData", it) }).put(key, value ?: JSONObject.NULL)
    }
}

/** The SDK config that the config sync writes and the event code reads, in a file apart from the events. */
class IntentSdkConfig {
    val storage = PreferenceStore("intent_sdk_config")

    val preferenceStore: PreferenceStore
        get() = storage
}
