package org.lorvavex.app.calls

/** One reading of the selected candidate pair: local and remote candidate type and round-trip time. */
data class PathSample(
    val local: String,
    val remote: String,
    /** Relay protocol, when known. */
    val relayProtocol: String?,
    val rttMs: Double?,
) {
    /**
     * A relay candidate on either end makes the path Relay; any other pair is Direct.
     */
    val kind: CallLinkPath.Kind
        get() = if (RELAY in setOf(local, remote)) CallLinkPath.Kind.Relay else CallLinkPath.Kind.Direct

    /**
     * Local host with remote srflx gives "host/srflx".
     */
    val label: String
        get() = "$local/$remote"

    private companion object {
        const val RELAY = "relay"
    }
}
