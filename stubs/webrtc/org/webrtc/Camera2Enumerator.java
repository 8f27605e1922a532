/*
 * Stand-in for WebRTC's native engine (io.getstream:stream-webrtc-android loads an Android .so that
 * cannot run on this host). It lets the call code run without media: offers, answers and ICE
 * candidates are real SDP strings, so a call can still be placed, answered and hung up over the
 * app's signalling. Only the classes and members the project calls are here.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** Lists the cameras the system (here Robolectric's shadow) reports; capturers deliver no frames. */
public class Camera2Enumerator {
    private final CameraManager manager;
    public Camera2Enumerator(Context context) { manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE); }
    public String[] getDeviceNames() {
        try { return manager == null ? new String[0] : manager.getCameraIdList(); } catch (Exception e) { return new String[0]; }
    }
    private Integer facing(String name) {
        try { return manager.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING); } catch (Exception e) { return null; }
    }
    public boolean isFrontFacing(String name) { Integer f = facing(name); return f != null && f == CameraCharacteristics.LENS_FACING_FRONT; }
    public boolean isBackFacing(String name) { Integer f = facing(name); return f != null && f == CameraCharacteristics.LENS_FACING_BACK; }
    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler handler) {
        return new CameraVideoCapturer() {
            private String current = name;
            @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
            @Override public void startCapture(int width, int height, int framerate) {}
            @Override public void stopCapture() {}
            @Override public void changeCaptureFormat(int width, int height, int framerate) {}
            @Override public void dispose() {}
            @Override public boolean isScreencast() { return false; }
            @Override public void switchCamera(CameraSwitchHandler h) {
                String[] names = getDeviceNames();
                String next = null;
                for (String n : names) if (!n.equals(current)) { next = n; break; }
                if (next == null) { if (h != null) h.onCameraSwitchError("No camera to switch to"); return; }
                current = next;
                if (h != null) h.onCameraSwitchDone(isFrontFacing(next));
            }
        };
    }
}
