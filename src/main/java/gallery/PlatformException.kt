package gallery

/**
 * An error with a [code] that callers can tell apart, and optional [details].
 */
class PlatformException(
    val code: String,
    message: String?,
    val details: Any?
) : RuntimeException(message)
