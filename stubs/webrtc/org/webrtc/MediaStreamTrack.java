/*
 * Stand-in for WebRTC's native engine (io.getstream:stream-webrtc-android loads an Android .so that
 * cannot run on this host). It lets the call code run without media: offers, answers and ICE
 * candidates are real SDP strings, so a call can still be placed, answered and hung up over the
 * app's signalling. Only the classes and members the project calls are here.
 */
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";
    private final String id;
    private final String kind;
    private boolean enabled = true;
    MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }
    public String id() { return id; }
    public String kind() { return kind; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public void dispose() {}
}
