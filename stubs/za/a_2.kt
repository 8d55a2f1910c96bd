// Stand-in for a JSON helper of a platform-channel library (shrunk name).
package za

import org.json.JSONArray
import org.json.JSONObject

object a_2 {
    /** value as org.json holds it: null as JSONObject.NULL, maps as JSONObject, collections and arrays as JSONArray. */
    fun e0(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is JSONObject, is JSONArray, is String, is Number, is Boolean -> value
        is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), e0(v)) } }
        is Collection<*> -> JSONArray().also { a -> value.forEach { a.put(e0(it)) } }
        is Array<*> -> e0(value.asList())
        else -> value
    }
}
