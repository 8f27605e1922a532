/*
 * Stand-in for WebRTC's native engine (io.getstream:stream-webrtc-android loads an Android .so that
 * cannot run on this host). It lets the call code run without media: offers, answers and ICE
 * candidates are real SDP strings, so a call can still be placed, answered and hung up over the
 * app's signalling. Only the classes and members the project calls are here.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A plain surface: without the engine no frame ever reaches it. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}
    public void setMirror(boolean mirror) {}
    public void setScalingType(RendererCommon.ScalingType scalingType) {}
    public void setEnableHardwareScaler(boolean enabled) {}
    public void release() {}
    @Override public void onFrame(Object frame) {}
}
