package environment

/** The environment the merchant starts the SDK in. */
enum class MerchantEnvironment { RELEASE, SIMULATOR_UAT, API_STAGE, SIMULATOR_STAGE }
