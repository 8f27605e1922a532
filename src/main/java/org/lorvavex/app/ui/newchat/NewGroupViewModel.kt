package org.lorvavex.app.ui.newchat

import org.lorvavex.app.R
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.PublicNameRules
import org.lorvavex.app.data.checkPublicName
import org.lorvavex.app.data.createChannel
import org.lorvavex.app.ui.common.Failure

/** Human users only — bots are not offered for groups. */
fun groupPickable(
    people: List<Person>,
): List<Person> =
    people.filterNot { it.isBot }

/** Hint shown above the people list, for a channel or a group. */
fun newGroupPickBelow(
    kind: GroupKind,
): Int = if (kind == GroupKind.Channel) {
    // Channels get their own hint; every other kind uses the group text.
    R.string.newchannel_pick_below
} else {
    R.string.newgroup_pick_below
}

/** Footer shown once people are selected. */
fun newGroupSelectedFooter(
    kind: GroupKind,
): Int = if (kind == GroupKind.Channel) {
    R.string.newchannel_selected_footer
} else {
    // Any kind that is not Channel falls back to the group footer.
    R.string.newgroup_footer
}

/**
 * Channel-type section footers: a Public channel shows three
 * helper lines; a Private one shows a single private line.
 */
fun newChannelTypeFooter(
    public: Boolean,
): List<Int> = if (public) {
    listOf(
        R.string.chtype_public_footer,
        R.string.chtype_rules,
        R.string.chtype_warning,
    )
} else {
    // Still a list, so callers treat both branches alike.
    listOf(R.string.chtype_private_footer)
}

/** Picks the members of a new group or channel ([kind]) and creates it.
 *
 *  A channel's optional fields — `about` and the public name — are handed in at the same
 *  creation call when the channels feature is enabled. The public name only goes along
 *  once its availability check has come back as available (see [nameStatus]).
 */
class NewGroupViewModel(
    private val app: AppContainer,
    val kind: GroupKind,
    region: String,
) : ViewModel() {
    val search = PeopleSearch(app.api, viewModelScope, region)

    var name by mutableStateOf("")
    var selected by mutableStateOf<List<Person>>(emptyList())
        private set
    var people by mutableStateOf<List<Person>>(emptyList())
        private set
    var loading by mutableStateOf(true)
        private set
    var loadFailure by mutableStateOf<Failure?>(null)
        private set
    var creating by mutableStateOf(false)
        private set
    var failure by mutableStateOf<Failure?>(null)

    var about by mutableStateOf("")

    /**
     * A channel only: whether to give it a public name (address it can be found under).
     * Off by default.
     */
    var publicChosen by mutableStateOf(false)
        private set

    /** The name being typed for [publicChosen], without whitespace. */
    var publicName by mutableStateOf("")
        private set

    /** State of the debounced availability check for [publicName]. */
    var nameStatus by mutableStateOf<NewChannelName>(NewChannelName.Idle)
        private set

    private var checkJob: Job? = null
    private var loadJob: Job? = null

    init {
        load()
    }

    /** A channel has no minimum number of members (empty is fine); a group needs at least one. */
    val canCreate: Boolean
        get() = name.isNotBlank() && !creating &&
            (selected.isNotEmpty() || kind == GroupKind.Channel) &&
            (kind != GroupKind.Channel || !publicChosen ||
                nameStatus == NewChannelName.Available)

    fun choosePublic(chosen: Boolean) {
        publicChosen = chosen
        // Re-runs the check: switching off resets the status to Idle, and switching on checks the
        // name already typed.
        onPublicName(publicName)
    }

    /** Keystroke: strips whitespace and, with a debounce, checks the name on the server. */
    fun onPublicName(input: String) {
        publicName = input.filterNot { it.isWhitespace() }
        checkJob?.cancel()
        // Captured before launch so the check runs on this keystroke's name even if publicName
        // changes meanwhile.
        val name = publicName
        if (!publicChosen || name.isEmpty()) {
            nameStatus = NewChannelName.Idle
            return
        }
        // No server call for a name the local rules reject, unless it is only reserved.
        val local = PublicNameRules.problem(name)
        if (local != null && local != "name_reserved") {
            nameStatus = NewChannelName.Problem(local, reason = null)
            return
        }
        nameStatus = NewChannelName.Checking
        checkJob = viewModelScope.launch {
            // Debounce: a further keystroke cancels this job during the 400 ms wait, so only the
            // last name typed reaches the server.
            delay(400)
            val result = runCatching { app.api.checkPublicName(name, chatId = null) }.getOrNull()
            // A job cancelled by a newer keystroke stops here and leaves nameStatus alone.
            ensureActive()
            nameStatus = when {
                // A failed check leaves a chosen public name unconfirmed, so canCreate stays false
                // until a later check succeeds.
                result == null -> NewChannelName.Idle   // check failed: back to idle
                result.available -> NewChannelName.Available
                else -> NewChannelName.Problem(result.code, result.reason)
            }
        }
    }

    /** Loads the friends list that serves as the pick field. */
    fun load() {
        // A call during a running load is dropped; retry then joins that running job instead of
        // starting a new one.
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            loadFailure = null
            // On reload the current list stays shown, and a failure is only reported when there is
            // no list to fall back on.
            if (people.isEmpty()) loading = true
            loadPeople(app.api)
                .onSuccess { people = it }
                .onFailure { if (people.isEmpty()) loadFailure = Failure(it, R.string.newchat_friends_failed) }
            loading = false
        }
    }

    /** Reloads and waits for the load to finish. */
    suspend fun retry() {
        load()
        loadJob?.join()
    }

    fun toggle(person: Person) {
        // A bot can be removed from the selection but never added.
        if (person.isBot && selected.none { it.id == person.id }) return
        selected = if (selected.any { it.id == person.id }) selected.filterNot { it.id == person.id }
            else selected + person
    }

    fun isSelected(person: Person) = selected.any { it.id == person.id }

    fun create(onOpen: (String) -> Unit) {
        if (!canCreate) return
        // Set before launching, so canCreate is false and a second tap cannot start a second
        // creation.
        creating = true
        val title = name.trim()
        val memberIds = groupPickable(selected).map { it.id }
        val description = about.trim().takeIf { ChannelsFeature.channels2.value && it.isNotEmpty() }
        val publicName = publicName.takeIf {
            ChannelsFeature.channels2.value && ChannelsFeature.names1.value && publicChosen && it.isNotEmpty()
        }
        viewModelScope.launch {
            runCatching {
                when (kind) {
                    GroupKind.Channel -> when {
                        // With no optional fields to send, for example when the channels feature
                        // is off, the plain creation call is used.
                        description == null && publicName == null ->
                            app.api.createChannel(title, memberIds, about = null, publicName = null)
                        else -> app.api.createChannel(title, memberIds,
                            about = description, publicName = publicName)
                    }
                    GroupKind.Group -> app.api.createGroup(title, memberIds)
                }
            }.onSuccess { onOpen(it.id) }
                .onFailure {
                    failure = Failure(it, when (kind) {
                        GroupKind.Group -> R.string.newgroup_create_failed_group
                        GroupKind.Channel -> R.string.newgroup_create_failed_channel
                    })
                }
            // Reset after both outcomes; on success onOpen has already run.
            creating = false
        }
    }

    companion object {
        fun factory(app: AppContainer, kind: GroupKind, region: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The factory always builds a NewGroupViewModel, whatever class is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    NewGroupViewModel(app, kind, region) as T
            }
    }
}
