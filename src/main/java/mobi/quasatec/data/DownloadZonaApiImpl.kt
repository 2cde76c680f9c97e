/*
 * Downloads a file over HTTP with Ktor and streams its body to a handler supplied by the caller.
 * Each GET request carries its own connect, request and socket timeouts. Inside the streamed
 * response, the file name comes from Content-Disposition or from the URL. Any exception is logged
 * and then rethrown.
 */
package mobi.quasatec.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.ContentDisposition
import io.ktor.http.contentLength
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import logging.DefaultLogger
import logging.Logger
import java.io.InputStream
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Each timeout defaults to 60 seconds and is cut to whole milliseconds on every call.
 */
class DownloadZonaApiImpl(
    private val httpClient: HttpClient,
    private val connectTimeout: Duration = 60.seconds,
    private val requestTimeout: Duration = 60.seconds,
    private val socketTimeout: Duration = 60.seconds,
) : DownloadZonaApi {

    override suspend fun downloadFile(
        fileUrl: String,
        handler: suspend (
            fileName: String,
            contentLength: Long?,
            inputStream: InputStream,
        ) -> Unit,
    ) {
        // prepareGet with execute leaves the body unread until the block runs, and the response is
        // released when the block ends, so the handler must finish reading the stream before it
        // returns.
        httpClient.prepareGet {
            url(fileUrl)
            timeout {
                connectTimeoutMillis = connectTimeout.inWholeMilliseconds
                requestTimeoutMillis = requestTimeout.inWholeMilliseconds
                socketTimeoutMillis = socketTimeout.inWholeMilliseconds
            }
        }.execute { response ->
            try {
                // For example, `attachment; filename="a.zip"` gives "a.zip". If the header is
                // missing or has no filename, a URL ending in /files/b.pdf gives "b.pdf", and a
                // URL with no path segments gives "".
                val headerContentDisposition = response.headers["Content-Disposition"]
                // Fall back to the last path segment of the request URL when the header names no file
                val downloadFileName = headerContentDisposition
                    ?.let { ContentDisposition.parse(it).parameter(ContentDisposition.Parameters.FileName) }
                    ?: response.request.url.pathSegments.lastOrNull()
                    ?: ""
                // The length argument is null when the response has no Content-Length header.
                handler(
                    downloadFileName,
                    response.contentLength(),
                    response.body<ByteReadChannel>().toInputStream(),
                )
            } catch (e: Exception) {
                // Errors from parsing the header or from the handler itself are logged with the
                // URL and then rethrown, so the caller still sees them.
                LOGGER.e("Error while downloading file, url:$fileUrl", e)
                throw e
            }
        }
    }

    companion object {
        private val LOGGER: Logger = DefaultLogger()
    }
}
