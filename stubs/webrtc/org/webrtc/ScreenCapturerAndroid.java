/*
 * Stand-in for WebRTC's native engine (io.getstream:stream-webrtc-android loads an Android .so that
 * cannot run on this host). It lets the call code run without media: offers, answers and ICE
 * candidates are real SDP strings, so a call can still be placed, answered and hung up over the
 * app's signalling. Only the classes and members the project calls are here.
 */
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    private final MediaProjection.Callback callback;
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        callback = mediaProjectionCallback;
    }
    @Override public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {}
    @Override public void startCapture(int width, int height, int framerate) {}
    @Override public void stopCapture() {}
    @Override public void changeCaptureFormat(int width, int height, int framerate) {}
    @Override public void dispose() {}
    @Override public boolean isScreencast() { return true; }
}
