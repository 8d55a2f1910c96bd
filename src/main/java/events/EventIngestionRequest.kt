/*
 * Carries an auth token, event strings and the factory for one ingestion call.
 */
package events

import core.ObjectFactory

class EventIngestionRequest(val authToken: String?, val events: Array<String>, val objectFactory: ObjectFactory)
