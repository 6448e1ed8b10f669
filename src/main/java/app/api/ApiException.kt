package app.api

/**
 * An ad server answer that is not an ad, with its HTTP status.
 */
class ApiException(val statusCode: Int, message: String) : Exception(message)
