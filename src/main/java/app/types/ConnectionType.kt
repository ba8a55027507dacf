package app.types

/**
 * The sources a connection can be made to.
 */
enum class ConnectionType {
    SAMSUNG,
    GOOGLE_FIT,
    HEALTH_CONNECT,
    FREESTYLE_LIBRE,
}
