/*
 * Checks how downloadFile hands a response to its handler. The file name comes from
 * Content-Disposition, or else from the URL's last path segment. The length is the Content-Length
 * value, or null without one. An exception thrown by the handler reaches the caller unchanged.
 */
package mobi.quasatec.data

import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DownloadZonaApiImplTest {
    @Test
    fun downloadHandsOnTheHeaderFileNameLengthAndStream() = runBlocking {
        // Content-Length "4" matches the four bytes of the body "data", and the handler receives
        // it as 4L.
        val headers = headersOf(
            HttpHeaders.ContentDisposition to listOf("attachment; filename=\"log.txt\""),
            HttpHeaders.ContentLength to listOf("4"),
        )
        // The handler's values are captured here and compared after downloadFile returns.
        var received: Triple<String, Long?, String>? = null
        DownloadZonaApiImpl(mockClient { respond("data", headers = headers) })
            .downloadFile("http://backend/files/x.bin") { name, length, stream ->
                received = Triple(name, length, stream.readBytes().decodeToString())
            }
        assertEquals(Triple("log.txt", 4L, "data"), received)
    }

    @Test
    fun downloadFallsBackToThePathSegmentAndRethrowsHandlerFailures() = runBlocking {
        // Without headers the name falls back to "x.bin" and the length to null; the handler's
        // error message records both, and its IllegalStateException propagates out of
        // downloadFile.
        val failure = assertFailsWith<IllegalStateException> {
            DownloadZonaApiImpl(mockClient { respond("data") })
                .downloadFile("http://backend/files/x.bin") { name, length, _ -> error("$name $length") }
        }
        assertEquals("x.bin null", failure.message)
    }
}
