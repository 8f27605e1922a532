package org.lorvavex.app.calls

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** An [SdpObserver] that ignores every result; subclasses override the ones they wait for. */
open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(err: String?) = Unit
    override fun onSetFailure(err: String?) = Unit
}
