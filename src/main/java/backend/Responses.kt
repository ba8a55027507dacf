package backend

/**
 * Answer of initSDK: timers in minutes (activity, daily, body, sleep, nutrition), the enabled scopes
 * and the resources this device's user already connected.
 */
class InitResponse(
    val status: String?,
    val message: String?,
    val timers: List<Int>?,
    val scopes: String?,
    val resources: ArrayList<ResourceEntry>?,
)

/**
 * Answer of authenticateSDKUser: a user id, or a message when it failed.
 */
class AuthResponse(val message: String?, val userId: String?)

class ResourceEntry(val userId: String, val resource: String)

class ResourcePermissionsRequest(val permissions: Set<String>)
