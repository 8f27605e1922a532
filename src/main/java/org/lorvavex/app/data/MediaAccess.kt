package org.lorvavex.app.data

import android.content.Context
import android.net.Uri
import android.os.Build
import coil.ImageLoader
import coil.decode.BitmapFactoryDecoder
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.ImageRequest
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Shared media plumbing: ONE authenticated OkHttp client + ONE Coil ImageLoader
 * for the whole app.
 *
 * The client runs a bearer interceptor. A token is only ever sent to the
 * configured server's scheme, host and port, and only for paths under its
 * `/uploads/`. Other requests stay anonymous.
 */
object MediaAccess {

    /** Resolve a server-relative media ref into an absolute URL string. */
    fun url(path: String?): String? = resolveMediaUrl(path, AppConfig.serverUrl)

    fun httpClient(tokens: TokenStore): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokens))
            .build()

    fun imageLoader(context: Context, tokens: TokenStore): ImageLoader =
        ImageLoader.Builder(context)
            .okHttpClient { httpClient(tokens) }
            .components {
                // data: URIs are decoded in Kotlin.
                add(DataUriFetcher.Factory(), Uri::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            // Memory: 20% of app heap. Disk: 256 MB.
            .memoryCache {
                MemoryCache.Builder(context).maxSizePercent(0.20).build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("images"))
                    .maxSizeBytes(256L * 1024 * 1024)
                    .build()
            }
            .allowHardware(true)
            .crossfade(false)
            .build()

    /** Returns the url as is, or a request decoding a still frame when animation is off. */
    fun motion(context: Context, url: String?, animate: Boolean): Any? {
        if (animate || url == null) return url
        return ImageRequest.Builder(context)
            .data(url)
            .decoderFactory(stillDecoder)
            .setParameter(STILL_FRAME, true)
            .build()
    }

    const val STILL_FRAME = "falcon.stillFrame"

    private val stillDecoder = BitmapFactoryDecoder.Factory()

    private class AuthInterceptor(private val tokens: TokenStore) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            if (!tokenAllowedFor(request.url, AppConfig.serverUrl)) return chain.proceed(request)
            val token = runBlocking { tokens.current() } ?: return chain.proceed(request)
            return chain.proceed(
                request.newBuilder().header("Authorization", "Bearer $token").build()
            )
        }
    }
}
