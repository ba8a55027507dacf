/*
 * Defines the exception family handed to the SDK's callbacks; each subclass names one kind of
 * failure and carries its message, so callers tell failures apart by type.
 */
package app.http

/**
 * The error handed to the SDK's callbacks.
 */
open class TerraError(message: String = "") : Exception(message)

/**
 * DailyFetcher wraps any thrown exception in this, using its message or an empty string when there
 * is none.
 */
class GenericError(message: String) : TerraError(message)

class InvalidDevIdError(message: String) : TerraError(message)

class InvalidTokenError(message: String) : TerraError(message)

class UserLimitError(message: String) : TerraError(message)

/**
 * The only subclass with a fixed message; it takes no argument.
 */
class EmptyResponseError : TerraError("No response from server")

class HealthConnectUnavailableError(message: String) : TerraError(message)

class NotConnectedError(message: String) : TerraError(message)

class UnsupportedResourceError(message: String) : TerraError(message)

class NotInitialisedError(message: String) : TerraError(message)
