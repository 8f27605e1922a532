/*
 * Stand-in for WebRTC's native engine (io.getstream:stream-webrtc-android loads an Android .so that
 * cannot run on this host). It lets the call code run without media: offers, answers and ICE
 * candidates are real SDP strings, so a call can still be placed, answered and hung up over the
 * app's signalling. Only the classes and members the project calls are here.
 */
package org.webrtc;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        private InitializationOptions() {}
        public static Builder builder(android.content.Context context) { return new Builder(); }
        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }
    public static class Builder {
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    private int tracks;

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(config, observer);
    }
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id + (tracks++)); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(isScreencast); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id + (tracks++)); }
    public void dispose() {}
}
