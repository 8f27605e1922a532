@file:JvmName("CallMediaKt")

package org.lorvavex.app.calls

import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Число строк с кандидатом (a=candidate:) в SDP; null — 0. */
fun candidateLines(sdp: String?): Int =
    sdp?.lineSequence()?.count { it.trim().startsWith("a=candidate:") } ?: 0

/** SessionDescription -> JSON (type + sdp). */
fun sdpToJson(description: SessionDescription): String =
    JSONObject().apply {
        // This is the canonical form that jsonToSdp parses back with fromCanonicalForm.
        put("type", description.type.canonicalForm())
        put("sdp", description.description)
    }.toString()

/** Обратно: собрать описание связи из JSON (type + sdp); без type — offer. */
fun jsonToSdp(json: String): SessionDescription {
    val o = JSONObject(json)
    return SessionDescription(
        SessionDescription.Type.fromCanonicalForm(o.optString("type", "offer")),
        o.optString("sdp")
    )
}

/**
 * Подходит ли кандидат: берём его `ufrag` и требуем, чтобы в remote-SDP
 * уже стоял `a=ice-ufrag:<тот же>`. Без remote-SDP — не подходит.
 */
fun candidateFits(candidateSdp: String, remoteSdp: String?): Boolean {
    val toks = candidateSdp.trim().split(' ')
    val i = toks.indexOf("ufrag")
    if (i < 0) return true                       // без ufrag — пропускаем
    // A ufrag token that comes last, or is followed by a second space, gives no value, so the
    // candidate is accepted.
    val ufrag = toks.getOrNull(i + 1)?.takeIf { it.isNotEmpty() } ?: return true
    val target = "a=ice-ufrag:$ufrag"
    // A null remote SDP makes the chain null, and == true turns that into false. The match is the
    // whole trimmed line, e.g. "a=ice-ufrag:Xy12".
    return remoteSdp?.lineSequence()?.any { it.trim() == target } == true
}

/**
 * Ждёт onCreateSuccess/onCreateFailure от WebRTC. null — описание связи не создано.
 */
suspend fun awaitCreate(start: (SdpObserver) -> Unit): SessionDescription? =
    suspendCancellableCoroutine { cont ->
        start(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                // Resuming twice throws, so a repeated or late callback is ignored once the
                // coroutine has resumed or been cancelled.
                if (cont.isActive) cont.resume(description)
            }
            override fun onCreateFailure(err: String?) {
                Log.w("CallMedia", "описание связи не создано: $err")
                if (cont.isActive) cont.resume(null)
            }
        })
    }

/** true — описание применено, false — WebRTC его не принял. */
suspend fun awaitSet(start: (SdpObserver) -> Unit): Boolean =
    suspendCancellableCoroutine { cont ->
        start(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                if (cont.isActive) cont.resume(true)
            }
            override fun onSetFailure(err: String?) {
                Log.w("CallMedia", "описание связи не принято: $err")
                if (cont.isActive) cont.resume(false)
            }
        })
    }
