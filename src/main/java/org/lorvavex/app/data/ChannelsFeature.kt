package org.lorvavex.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * What this server can do, read from its feature flags. An older server without flags reads
 * as having none of them, so nothing is shown that it cannot serve.
 */
object ChannelsFeature {

    const val CHANNELS2 = "channels2"
    const val NAMES1 = "names1"
    const val INVITES2 = "invites2"
    const val JOINREQ1 = "joinreq1"
    const val PROTECT1 = "protect1"
    const val STICKERS2 = "stickers2"
    const val REACT1 = "react1"
    const val POSTS4 = "posts4"
    const val MEDIA2 = "media2"

    private val _channels2 = MutableStateFlow(false)
    val channels2: StateFlow<Boolean> = _channels2.asStateFlow()

    private val _names1 = MutableStateFlow(false)
    val names1: StateFlow<Boolean> = _names1.asStateFlow()

    private val _invites2 = MutableStateFlow(false)
    val invites2: StateFlow<Boolean> = _invites2.asStateFlow()

    private val _joinreq1 = MutableStateFlow(false)
    val joinreq1: StateFlow<Boolean> = _joinreq1.asStateFlow()

    private val _protect1 = MutableStateFlow(false)
    val protect1: StateFlow<Boolean> = _protect1.asStateFlow()

    private val _stickers2 = MutableStateFlow(false)
    val stickers2: StateFlow<Boolean> = _stickers2.asStateFlow()

    private val _react1 = MutableStateFlow(false)
    val react1: StateFlow<Boolean> = _react1.asStateFlow()

    private val _posts4 = MutableStateFlow(false)
    val posts4: StateFlow<Boolean> = _posts4.asStateFlow()

    private val _media2 = MutableStateFlow(false)
    val media2: StateFlow<Boolean> = _media2.asStateFlow()

    /** How to read post reactions when the server has the posts model, set with it. */
    @Volatile
    var channelReactions: ChannelReactionsConfig = ChannelReactionsConfig()
        private set

    /** The sticker service settings from the server config, or the defaults. */
    @Volatile
    var stickers: StickersConfig = StickersConfig()
        private set

    /** How many reactions one person may add to one post, 0 is no reactions. Travels with the
     * REACT1 capability, read from the published limit when present, or the contract default. */
    @Volatile
    var reactionsPerPerson: Int = 0
        private set

    @Volatile
    var joinRequests: JoinRequestsConfig = JoinRequestsConfig()
        private set

    @Volatile
    var invites: InvitesConfig = InvitesConfig()
        private set

    /** Reserved names from the config's names block, lowercased. */
    private val _reserved = MutableStateFlow<Set<String>>(emptySet())
    val reserved: StateFlow<Set<String>> = _reserved.asStateFlow()

    /** Field lengths from the config, with defaults when missing or not positive. */
    @Volatile
    var aboutMax: Int = 255
        private set

    @Volatile
    var titleMax: Int = 100
        private set

    @Volatile
    private var askedFor: String? = null

    private val lock = Mutex()

    suspend fun refresh(api: Api, userId: String?, force: Boolean = false) {
        val key = "${AppConfig.serverUrl}|${userId.orEmpty()}"
        // This check skips the lock when this server and user were already fetched. Changing
        // either one gives a new key and a new fetch.
        if (!force && askedFor == key) return
        lock.withLock {
            // Checked again under the lock so that callers who were waiting do not fetch a second
            // time once the first one has succeeded.
            if (!force && askedFor == key) return
            val fetched = runCatching { api.publicConfig() }
            if (fetched.isSuccess) {
                apply(fetched.getOrThrow())
                // The key is recorded only after a successful fetch, so a failed fetch leaves the
                // old flags in place and the next call tries again.
                askedFor = key
            }
        }
    }

    fun apply(config: PublicConfig?) {
        // Capabilities are matched without regard to case, and repeated entries collapse into one.
        val caps = (config?.caps ?: emptyList()).map { it.lowercase() }.toSet()
        // With a null config the phone capabilities are left as they are, so reset does not change
        // them.
        if (config != null) PhoneFeature.applyCaps(caps)
        _channels2.value = CHANNELS2 in caps
        // Names need CHANNELS2 as well, so NAMES1 on its own reads as off.
        _names1.value = CHANNELS2 in caps && NAMES1 in caps
        _invites2.value = INVITES2 in caps
        invites = config?.invites ?: InvitesConfig()
        _joinreq1.value = JOINREQ1 in caps
        _protect1.value = PROTECT1 in caps
        _stickers2.value = STICKERS2 in caps
        _react1.value = REACT1 in caps
        _posts4.value = POSTS4 in caps
        _media2.value = MEDIA2 in caps
        // Post reactions only count on a server with POSTS4.
        channelReactions = if (POSTS4 in caps) config?.channelReactions ?: ChannelReactionsConfig() else ChannelReactionsConfig()
        stickers = config?.stickers ?: StickersConfig()
        // Published limit when present, the contract default otherwise, 0 without the capability.
        reactionsPerPerson = if (REACT1 in caps) (config?.reactions?.perPerson ?: 3).coerceAtLeast(0) else 0
        joinRequests = config?.joinRequests ?: JoinRequestsConfig()
        _reserved.value = (config?.names?.reserved ?: emptyList()).map { it.lowercase() }.toSet()
        // A max of 0 or below counts as missing, so 0 gives 255.
        aboutMax = config?.about?.max?.takeIf { it > 0 } ?: 255
        titleMax = config?.title?.max?.takeIf { it > 0 } ?: 100
    }

    /** On logout, so the next account never sees flags from the previous one. */
    fun reset() {
        // This is cleared before apply so that the next refresh always fetches.
        askedFor = null
        apply(null)
    }
}
