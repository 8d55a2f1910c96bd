package storage

import android.content.Context
import android.content.SharedPreferences
import core.ObjectFactory

/** One SharedPreferences file of the SDK, on ObjectFactory.context. */
open class PreferenceStore(name: String) {
    val prefs: SharedPreferences = ObjectFactory.context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getPreferences(): SharedPreferences = prefs

    operator fun set(key: String, value: String?) = putString(key, value)

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
}

/** The stored events, under "1bca992e", in a file that holds nothing else: sendBatch clears it whole. */
class EventStorage : PreferenceStore("intent_sdk_events")
