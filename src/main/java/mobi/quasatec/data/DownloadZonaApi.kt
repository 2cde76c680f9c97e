/*
 * Declares a streaming file download that gives the caller the file name, optional length and body
 * stream.
 */
package mobi.quasatec.data

import java.io.InputStream

interface DownloadZonaApi {

    suspend fun downloadFile(
        fileUrl: String,
        handler: suspend (
            fileName: String,
            contentLength: Long?,
            inputStream: InputStream,
        ) -> Unit,
    )
}
