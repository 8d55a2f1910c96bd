package core

import android.content.Intent
import android.net.Uri
import request.IntentRequest
import utils.PackageUtils

object AppCommunicator {
    /** Opens the request's pay URI in a payment app; callback gets true once an app took it, false when none resolves it. */
    fun communicate(objectFactory: ObjectFactory, request: IntentRequest, callback: (Any?) -> Unit) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.data)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (PackageUtils.queryIntentActivities(objectFactory, intent).isNullOrEmpty()) {
            callback(false)
            return
        }
        ObjectFactory.context.startActivity(intent)
        callback(true)
    }
}
