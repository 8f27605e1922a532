/*
 * Stand-in for WebRTC's native engine (io.getstream:stream-webrtc-android loads an Android .so that
 * cannot run on this host). It lets the call code run without media: offers, answers and ICE
 * candidates are real SDP strings, so a call can still be placed, answered and hung up over the
 * app's signalling. Only the classes and members the project calls are here.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }
    public static class Encoding {
        public boolean active = true;
        public double bitratePriority = 1.0;
        public int networkPriority = 1;
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
        public Integer maxFramerate;
        public Double scaleResolutionDownBy;
    }
    public DegradationPreference degradationPreference;
    public final List<Encoding> encodings = new ArrayList<>();
}
