package api

import network.APIManager

/** POSTs a JSON body, as APIManager's requests do. */
fun postJson(apiManager: APIManager, url: String, json: String, headers: Map<String, String>): APIManager.Response =
    APIManager.createRequest(url, true, headers, json, apiManager.client).execute()
