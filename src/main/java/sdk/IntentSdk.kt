package sdk

import android.content.Context
import core.ObjectFactory
import environment.MerchantEnvironment
import events.FlushEventsLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.UUID

object IntentSdk {
    /**
     * Starts the SDK once from the host app. The returned job syncs the config, flushes the stored
     * events when they are over the local limit, then runs the batching loop.
     */
    @JvmStatic
    fun init(context: Context, merchantId: String, flowId: String, environment: MerchantEnvironment): Job {
        val objectFactory = ObjectFactory(context.applicationContext)
        IntentSdkWorker.objectFactory = objectFactory
        ObjectFactory.storeValue(merchantId, IntentSdkWorker.MERCHANT_ID_KEY)
        ObjectFactory.storeValue(environment, "merchantSdkEnv")
        IntentSdkWorker.generateFlowId(objectFactory, flowId)
        ObjectFactory.sessionId = UUID.randomUUID().toString()
        return CoroutineScope(Dispatchers.IO).launch {
            FlushEventsLambda(0).invoke()
            FlushEventsLambda(1).invoke()
        }
    }
}
