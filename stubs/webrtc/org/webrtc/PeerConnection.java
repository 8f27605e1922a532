/*
 * Stand-in for WebRTC's native engine (io.getstream:stream-webrtc-android loads an Android .so that
 * cannot run on this host). It lets the call code run without media: offers, answers and ICE
 * candidates are real SDP strings, so a call can still be placed, answered and hung up over the
 * app's signalling. Only the classes and members the project calls are here.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One side of a call. Descriptions are plain SDP text carrying an ice-ufrag and one m= line per
 * added track; once a local and a remote description are both set (signalling stable) the
 * connection reports itself connected, with a host candidate (or a relay one under
 * IceTransportsType.RELAY). Callbacks arrive on one "signaling" thread, as with the engine.
 */
public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;
        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls; this.username = username; this.password = password;
        }
        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }
        public static Builder builder(List<String> urls) { return new Builder(urls); }
        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";
            private Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onConnectionChange(PeerConnectionState newState) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-standin-signaling");
        t.setDaemon(true);
        return t;
    });
    private static final Random RANDOM = new Random();

    private final Observer observer;
    private RTCConfiguration config;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private SignalingState signaling = SignalingState.STABLE;
    private PeerConnectionState state = PeerConnectionState.NEW;
    private String ufrag = newUfrag();
    private boolean remoteVideoShown;
    private boolean closed;

    PeerConnection(RTCConfiguration config, Observer observer) { this.config = config; this.observer = observer; }

    private static String newUfrag() { return Integer.toHexString(0x10000 + RANDOM.nextInt(0xeffff)); }

    private void post(Runnable r) { SIGNALING.execute(() -> { if (!closed) r.run(); }); }

    /**
     * Each track gives one bare m= line, and no track gives audio plus video, with no ice-pwd or
     * rtpmap lines; libwebrtc writes no m= line for an empty connection and always writes ice-pwd.
     */
    private synchronized String sdp(SessionDescription.Type type) {
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(Math.abs(RANDOM.nextLong()))
            .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        List<String> kinds = new ArrayList<>();
        for (RtpSender s : senders) if (s.track() != null) kinds.add(s.track().kind());
        if (kinds.isEmpty()) { kinds.add("audio"); kinds.add("video"); }
        int mid = 0;
        for (String kind : kinds) {
            b.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 111\r\n")
                .append("a=mid:").append(mid++).append("\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint()).append("\r\n")
                .append("a=sendrecv\r\n");
        }
        return b.toString();
    }

    /** A per-connection pseudo fingerprint, so each side's key check has something to hash. */
    private String fingerprint() {
        // No certificate is hashed here: the value repeats the hex codes of this object's identity
        // hash and the ufrag, where libwebrtc gives a digest of its DTLS certificate.
        String h = Integer.toHexString(System.identityHashCode(this)) + ufrag;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 32; i++) { if (i > 0) b.append(':'); b.append(String.format("%02X", (int) h.charAt(i % h.length()))); }
        return b.toString();
    }

    public void createOffer(SdpObserver o, MediaConstraints constraints) {
        String text = sdp(SessionDescription.Type.OFFER);
        post(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, text)));
    }

    public void createAnswer(SdpObserver o, MediaConstraints constraints) {
        if (remote == null || signaling != SignalingState.HAVE_REMOTE_OFFER) {
            post(() -> o.onCreateFailure("CreateAnswer called in wrong state: " + signaling));
            return;
        }
        String text = sdp(SessionDescription.Type.ANSWER);
        post(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, text)));
    }

    public void setLocalDescription(SdpObserver o, SessionDescription d) {
        String error = null;
        synchronized (this) {
            switch (d.type) {
                case ROLLBACK: local = null; signaling = SignalingState.STABLE; break;
                case OFFER: local = d; signaling = SignalingState.HAVE_LOCAL_OFFER; break;
                // PRANSWER also lands here and goes straight to STABLE, where libwebrtc moves to
                // HAVE_LOCAL_PRANSWER; neither branch sends onSignalingChange, unlike libwebrtc.
                default:
                    if (signaling != SignalingState.HAVE_REMOTE_OFFER) error = "no remote offer";
                    else { local = d; signaling = SignalingState.STABLE; }
            }
        }
        final String err = error;
        post(() -> { if (err != null) o.onSetFailure(err); else o.onSetSuccess(); });
        if (err == null && d.type != SessionDescription.Type.ROLLBACK) gather();
        settle();
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription d) {
        String error = null;
        synchronized (this) {
            // Only the leading v=0 is checked, while libwebrtc parses the whole text.
            if (d.description == null || !d.description.startsWith("v=0")) error = "malformed SDP";
            else switch (d.type) {
                case ROLLBACK: remote = null; signaling = SignalingState.STABLE; break;
                case OFFER: remote = d; signaling = SignalingState.HAVE_REMOTE_OFFER; break;
                default:
                    if (signaling != SignalingState.HAVE_LOCAL_OFFER) error = "no local offer";
                    else { remote = d; signaling = SignalingState.STABLE; }
            }
        }
        final String err = error;
        post(() -> { if (err != null) o.onSetFailure(err); else o.onSetSuccess(); });
        settle();
    }

    /** Hands out one local candidate for the current description. */
    private void gather() {
        // Gives one candidate and no onIceGatheringChange, where libwebrtc gathers per interface
        // and server and reports GATHERING then COMPLETE.
        boolean relay = config.iceTransportsType == IceTransportsType.RELAY;
        String candidate = "candidate:1 1 udp " + (relay ? "41885439" : "2122260223") + " 127.0.0.1 "
            + (40000 + RANDOM.nextInt(20000)) + " typ " + (relay ? "relay" : "host") + " generation 0 ufrag " + ufrag;
        post(() -> observer.onIceCandidate(new IceCandidate("0", 0, candidate)));
    }

    /** With both descriptions set and signalling stable, the link is up. */
    private void settle() {
        boolean up;
        boolean video;
        synchronized (this) {
            // Connected once both descriptions are set and stable, without connectivity checks or
            // remote candidates; libwebrtc's state follows its ICE and DTLS transports.
            up = local != null && remote != null && signaling == SignalingState.STABLE
                && state != PeerConnectionState.CONNECTED;
            video = remote != null && remote.description.contains("m=video") && !remoteVideoShown;
            if (up) state = PeerConnectionState.CONNECTED;
            if (up && video) remoteVideoShown = true;
        }
        if (!up) return;
        post(() -> {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
            // Only one remote video track and never an audio one, where libwebrtc fires onTrack
            // for each received track when the remote description is applied.
            if (video) observer.onTrack(new RtpTransceiver(new RtpReceiver(new VideoTrack("remote-video"))));
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        });
    }

    public synchronized SessionDescription getLocalDescription() { return local; }
    public synchronized SessionDescription getRemoteDescription() { return remote; }
    public synchronized SignalingState signalingState() { return signaling; }
    public synchronized PeerConnectionState connectionState() { return state; }

    public synchronized boolean addIceCandidate(IceCandidate candidate) { remoteCandidates.add(candidate); return remote != null; }

    /**
     * Stream ids are dropped and onRenegotiationNeeded never fires, unlike libwebrtc.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public synchronized List<RtpSender> getSenders() { return new ArrayList<>(senders); }

    public synchronized void restartIce() { ufrag = newUfrag(); }

    /**
     * Always accepted, where libwebrtc returns false if a field fixed for a live connection, such
     * as the bundle policy, is changed.
     */
    public synchronized boolean setConfiguration(RTCConfiguration config) { this.config = config; return true; }

    /** Delivers the selected pair of this connection: no traffic figures, as no media flows. */
    public void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis() * 1000L;
        String type = config.iceTransportsType == IceTransportsType.RELAY ? "relay" : "host";
        boolean up;
        synchronized (this) { up = state == PeerConnectionState.CONNECTED; }
        Map<String, RTCStats> map = new HashMap<>();
        if (up) {
            Map<String, Object> pair = new HashMap<>();
            pair.put("nominated", true);
            pair.put("state", "succeeded");
            pair.put("localCandidateId", "L1");
            pair.put("remoteCandidateId", "R1");
            map.put("P1", new RTCStats(now, "candidate-pair", "P1", pair));
            Map<String, Object> l = new HashMap<>();
            l.put("candidateType", type);
            if (type.equals("relay")) l.put("relayProtocol", "udp");
            map.put("L1", new RTCStats(now, "local-candidate", "L1", l));
            Map<String, Object> r = new HashMap<>();
            r.put("candidateType", type);
            map.put("R1", new RTCStats(now, "remote-candidate", "R1", r));
        }
        RTCStatsReport report = new RTCStatsReport(now, map);
        post(() -> callback.onStatsDelivered(report));
    }

    public void close() {
        synchronized (this) { state = PeerConnectionState.CLOSED; signaling = SignalingState.CLOSED; }
        closed = true;
    }

    public void dispose() { close(); }
}
