package network

/** Where the SDK's API is reached: the system property "sdk.baseUrl.<name>", e.g. sdk.baseUrl.API_STAGE. */
enum class ApiEnvironment {
    API_PRODUCTION, SIMULATOR_UAT, API_STAGE, SIMULATOR_STAGE;

    val baseUrl: String
        get() = System.getProperty("sdk.baseUrl.$name", "http://localhost:8080")
}
