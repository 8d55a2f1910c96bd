package models

import core.ObjectFactory
import org.json.JSONException
import org.json.JSONObject

/** A model held as one JSON object. A null value is written as JSON null. */
open class BaseModel {
    var json = JSONObject()

    fun put(value: Any?, key: String) {
        json.put(key, value ?: JSONObject.NULL)
    }

    fun get(key: String): Any? = json.opt(key)

    fun toJsonString(): String = json.toString()

    companion object {
        /** The model made by the factory around text, or null when text isn't a JSON object. */
        fun fromJsonString(text: String?, objectFactory: ObjectFactory, type: Class<out BaseModel>): BaseModel? {
            val parsed = try {
                JSONObject(text ?: return null)
            } catch (e: JSONException) {
                return null
            }
            return objectFactory.get(type).also { it.json = parsed }
        }
    }
}

class EventBatch : BaseModel()

class SdkConfigResponse : BaseModel()

/** Says whose events a batch carries: the merchant ID stored at the start. */
class SdkContext : BaseModel() {
    init {
        put(ObjectFactory.getStoredValue(sdk.IntentSdkWorker.MERCHANT_ID_KEY), "merchantId")
    }
}
