package common

/** Thrown when the SDK is used before its start. */
class SdkNotInitializedException : IllegalStateException("SDK not initialized")

/** A payment app found on the device. */
data class InstalledApp(val packageName: String, val label: String, val versionCode: Long)
