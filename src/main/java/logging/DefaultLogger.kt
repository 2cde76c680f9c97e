/*
 * Routes each error and its cause to slf4j's error level under DefaultLogger's logger.
 */
package logging

import org.slf4j.LoggerFactory

/**
 * Hands each call on to slf4j.
 */
class DefaultLogger : Logger {
    private val logger = LoggerFactory.getLogger(DefaultLogger::class.java)

    override fun e(message: String, throwable: Throwable) = logger.error(message, throwable)
}
