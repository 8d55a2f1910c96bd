package intents

import android.net.Uri

object IntentUris {
    /** The URI that payment apps answer. */
    val payUri: Uri = Uri.parse("upi://pay")
}
