/*
 * Stand-in for WebRTC's native engine (io.getstream:stream-webrtc-android loads an Android .so that
 * cannot run on this host). It lets the call code run without media: offers, answers and ICE
 * candidates are real SDP strings, so a call can still be placed, answered and hung up over the
 * app's signalling. Only the classes and members the project calls are here.
 */
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;
        public String canonicalForm() { return name().toLowerCase(Locale.US); }
        public static Type fromCanonicalForm(String canonical) { return Type.valueOf(canonical.toUpperCase(Locale.US)); }
    }
    public final Type type;
    public final String description;
    public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
