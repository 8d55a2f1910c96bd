package request

/** One payment: data is its pay URI. */
class IntentRequest(val data: String)
