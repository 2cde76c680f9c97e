/*
 * Declares the one error-logging call, which DefaultLogger passes on to slf4j.
 */
package logging

interface Logger {
    /**
     * Logs an error with its cause.
     */
    fun e(message: String, throwable: Throwable)
}
