/*
 * Computes header values lazily once, then stamps them onto each outgoing OkHttp request before
 * passing it down the chain.
 */
package org.lorvavex.app.data

import android.net.Uri
import android.os.Build

import java.util.Locale

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the device-identification headers to every request:
 * `X-Device`, `X-Caps`, `X-App-Version`, and `X-Platform`. Values are URL-encoded.
 */
internal class DeviceHeaders : Interceptor {

    private val device: String by lazy {
        // Locale.ROOT keeps the capitalisation independent of the device locale; spaces and the
        // middle dot get percent-encoded.
        val model = Build.MANUFACTURER
            .replaceFirstChar { it.uppercase(Locale.ROOT) } + " " + Build.MODEL
        Uri.encode("$model \u00b7 Android ${Build.VERSION.RELEASE}")
    }

    private val version: String by lazy {
        Uri.encode("1.0 (24)")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any same-named headers already on the request.
        val request = chain.request().newBuilder()
            .header("X-Device", device)
            .header("X-Platform", "android")
            .header("X-Caps", "bots1,groups1,miniapps1,svc1")
            .header("X-App-Version", version)
            .build()
        return chain.proceed(request)
    }
}
