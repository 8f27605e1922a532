package org.lorvavex.app.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Bots → Nest capability probe: one ask of the server's bots config, held as client state.
 */
object BotsSupport {
    /** Memoized answer for the server and account this client speaks as; non-null once resolved for it. */
    @Volatile private var askedFor: String? = null

    /** Whether the server advertises bot support (`bots1`). */
    private val _enabled = MutableStateFlow(false)

    /** Whether the server advertises the bot-manage surface (`manage1`). */
    private val _manage = MutableStateFlow(false)

    /** Whether the server advertises the managed-group surface (`groups1`). */
    private val _groups = MutableStateFlow(false)

    /** Whether the server advertises mini-apps (`miniapps1`). */
    private val _miniapps = MutableStateFlow(false)

    /** Whether the server advertises `manage2`. */
    private val _manage2 = MutableStateFlow(false)

    /** Whether the server advertises `apps2`. */
    private val _apps2 = MutableStateFlow(false)

    /** The Nest's id; null against a deployment that doesn't advertise it. */
    @Volatile
    var nestId: String? = null
        private set

    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    val manage: StateFlow<Boolean> = _manage.asStateFlow()

    val groups: StateFlow<Boolean> = _groups.asStateFlow()

    val miniapps: StateFlow<Boolean> = _miniapps.asStateFlow()

    val manage2: StateFlow<Boolean> = _manage2.asStateFlow()

    val apps2: StateFlow<Boolean> = _apps2.asStateFlow()

    private val lock = Mutex()

    /**
     * Learn the capabilities from the bots config — once per server and account. A repeat
     * call for the same key answers from the memo; a failure leaves the memo unset so the
     * next refresh retries. The caller supplies the active account's `userId` (or null).
     */
    suspend fun refresh(
        api: Api,
        userId: String?,
    ) {
        val key = "${AppConfig.serverUrl}|${userId.orEmpty()}"
        // Fast path without the lock: askedFor is volatile and is only set after every flag is
        // written.
        if (askedFor == key) return
        lock.withLock {
            // Re-check under the lock because another caller may have resolved the same key while
            // this one waited.
            if (askedFor == key) return
            // A switch to a different server or account drops the previous answers; a
            // first-ever resolve (null) keeps the current bits.
            if (askedFor != null) {
                _enabled.value = false
                _manage.value = false
                _groups.value = false
                _miniapps.value = false
                _manage2.value = false
                _apps2.value = false
                nestId = null
                // Remembered kinds are keyed by ids from the previous server or account, so they
                // are dropped with the flags.
                kinds.clear()
                NotHuman.reset()
                // The memo no longer matches the cleared flags, so it is dropped with them.
                askedFor = null
            }
            // A failure is swallowed and askedFor keeps its old value, so the next call for this
            // key runs the probe again.
            runCatching { api.botsConfig() }
                .onSuccess { config ->
                    // Whole-token, case-insensitive match: a lookalike such as `bots2` enables nothing.
                    val caps = config?.caps
                    // A null config or null caps leaves every flag false.
                    fun has(cap: String) = caps?.any { it.equals(cap, ignoreCase = true) } == true
                    _enabled.value = has(BOTS_CAP)
                    _manage.value = has(MANAGE_CAP)
                    _groups.value = has(GROUPS_CAP)
                    _miniapps.value = has(MINIAPPS_CAP)
                    _manage2.value = has(MANAGE2_CAP)
                    _apps2.value = has(APPS2_CAP)
                    // Null when the deployment doesn't advertise one.
                    nestId = config?.nestId
                    // This is written last so that a fast-path reader never sees the key before
                    // the flags and nestId are in place.
                    askedFor = key
                }
        }
    }

    /** The protocol tokens this client matches against the server's `caps`. */
    const val BOTS_CAP = "bots1"

    const val MANAGE_CAP = "manage1"
    const val GROUPS_CAP = "groups1"
    const val MINIAPPS_CAP = "miniapps1"
    const val MANAGE2_CAP = "manage2"
    const val APPS2_CAP = "apps2"

    /**
     * SVC_CAP goes out in CAPS, but refresh never checks it.
     */
    const val SVC_CAP = "svc1"

    /** The combined caps string. */
    const val CAPS = "$BOTS_CAP,$GROUPS_CAP,$MINIAPPS_CAP,$SVC_CAP"

    /** Per-id widget kind memory, filled by `remember` and read back by `kindOf`. */
    private val kinds = ConcurrentHashMap<String, String>()

    /** Record the widget kind for an id. No-op for null/blank inputs; overwrites on re-learn. */
    fun remember(
        id: String?,
        kind: String?,
    ) {
        if (!id.isNullOrBlank() && !kind.isNullOrBlank()) kinds[id] = kind
    }

    /** The remembered kind for an id, or null if none was learned. */
    fun kindOf(id: String) = kinds[id]

    /** The Nest for Bot addressing: the advertised id, else a fixed default Nest id. */
    val nest: String get() = nestId?.takeIf { it.isNotBlank() } ?: "b07b07b0-fb00-4000-8000-00000000b075"
}
