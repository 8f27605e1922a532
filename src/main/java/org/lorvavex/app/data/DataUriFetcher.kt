/*
 * Serves images embedded in data: URIs to Coil. The Factory passes the full URI string to a new
 * fetcher, and fetch decodes it with decodeDataUri, returning the bytes as an in-memory Okio
 * buffer tagged with the parsed MIME type.
 */
package org.lorvavex.app.data

import android.net.Uri

import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options

import okio.Buffer

/** [Fetcher], отдающий картинки из `data:`-URI в Coil. */
internal class DataUriFetcher(
    private val uri: String,
    private val options: Options,
) : Fetcher {

    override suspend fun fetch(): FetchResult {
        // Input that cannot be parsed fails the image load with IllegalArgumentException instead
        // of yielding an empty result.
        val parsed = decodeDataUri(uri)
            ?: throw IllegalArgumentException("превью не разобралось")
        return SourceResult(
            source = ImageSource(
                Buffer().write(parsed.bytes),
                options.context,
            ),
            mimeType = parsed.mimeType,
            dataSource = DataSource.MEMORY,
        )
    }

    class Factory : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
            // Returning null lets Coil try its other fetchers, and because case is ignored, DATA:
            // also matches.
            if (!data.scheme.equals("data", ignoreCase = true)) return null
            // Разбираем строковый вид URI целиком
            return DataUriFetcher(data.toString(), options)
        }
    }
}
