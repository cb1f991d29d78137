package com.misarex.tabli.utils.error

/**
 * Thrown when a sent request fails.
 *
 * @param message Exception's message.
 */
class RequestFailedException(message: String): Exception(message)
