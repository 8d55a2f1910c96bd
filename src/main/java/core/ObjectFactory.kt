package core

import android.content.Context
import com.phonepe.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.util.concurrent.ConcurrentHashMap

/** Handed to ObjectFactoryInitializationStrategy.initialize; the factory passes none. */
class InitializationParams

/**
 * Makes the SDK's objects with their no-argument constructors. An ObjectFactoryInitializationStrategy
 * is initialized with this factory, and kept and handed out again when it is reusable.
 */
class ObjectFactory(context: Context) {
    private val reusable = HashMap<Class<*>, Any>()

    init {
        ObjectFactory.context = context
    }

    @Synchronized
    fun <T> get(type: Class<T>): T {
        reusable[type]?.let { return type.cast(it) }
        val instance = type.getDeclaredConstructor().newInstance()
        if (instance is ObjectFactoryInitializationStrategy) {
            instance.initialize(this, null)
            if (instance.isReusable()) reusable[type] = instance
        }
        return instance
    }

    companion object {
        lateinit var context: Context
        var sessionId: String? = null
        private val values = ConcurrentHashMap<String, Any>()

        /** Stores a value of any type under key; null removes it. */
        fun storeValue(value: Any?, key: String) {
            if (value == null) values.remove(key) else values[key] = value
        }

        fun getValue(key: String): Any? = values[key]

        fun getStoredValue(key: String): Any? = getValue(key)
    }
}
