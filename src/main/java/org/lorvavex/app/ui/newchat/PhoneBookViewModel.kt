package org.lorvavex.app.ui.newchat

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import kotlin.time.Duration.Companion.seconds

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ContactsBook
import org.lorvavex.app.data.ContactsPrefs
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.contacts.ContactsData

/**
 * View model of the phone book screen for starting a new chat.
 *
 * The contacts come from a shared [ContactsData]; the screen's own state is
 * held in Compose state that the UI reads directly.
 */
class PhoneBookViewModel(private val app: AppContainer) : ViewModel() {

    /** The synced address book this screen renders. */
    val book: ContactsBook get() = data.book
    private val data = ContactsData.of(app)

    /** Display preferences for the contact rows. */
    val prefs: ContactsPrefs get() = data.prefs

    /**
     * Download page appended to invites. Fetched in [start]; null if that
     * call failed or has not finished.
     */
    private var link: String? = null

    /**
     * The last error to show, or null. Unlike the fields below, it can be set from outside.
     */
    var failure by mutableStateOf<Failure?>(null)

    /**
     * True when the account has no phone number or only a blank one.
     */
    var needsPhone by mutableStateOf(false)
        private set

    /** The search box text. Filters both lists. */
    var query by mutableStateOf("")

    /** Id of the person whose chat is being opened, or null. */
    var opening by mutableStateOf<String?>(null)
        private set

    fun start() {
        viewModelScope.launch {
            // Delegate contact syncing to ContactsData
            data.start()

            // Shows the cached account's answer at once. The refreshed account below overrides it,
            // and if the refresh returns null the cached answer stands.
            app.me.value?.let { me -> needsPhone = me.phone.isNullOrBlank() }
            app.refreshMe()?.let { me -> needsPhone = me.phone.isNullOrBlank() }

            // Optional: failing is survivable, inviting just goes without a link.
            link = runCatching { app.api.appVersion() }.getOrNull()?.url
        }
    }

    /**
     * Reloads the book; [canRead] tells whether the contacts may be read.
     * An error left in the book's state is reported as [failure].
     */
    fun refresh(canRead: Boolean) {
        viewModelScope.launch {
            data.refresh(canRead, ASK_AGAIN_AFTER)
            // Read after the refresh has returned, so any error left in the book's state is
            // reported.
            book.state.value.error?.let { failure = Failure(RuntimeException(it), R.string.newchat_book_failed) }
        }
    }

    /** Fetches the account again and updates [needsPhone]. */
    fun recheckPhone() {
        viewModelScope.launch {
            app.refreshMe()?.let { it -> needsPhone = it.phone.isNullOrBlank() }
        }
    }

    /**
     * This contact is already on the server, so opening a chat with them is
     * asking the server for a personal chat with that account.
     * [onOpen] then gets that chat's id.
     */
    fun open(person: ContactsBook.Registered, onOpen: (String) -> Unit) {
        // Only one chat opens at a time. This check and the assignment below run on the caller's
        // thread, so a second tap is rejected even before the coroutine starts.
        if (opening != null) return
        opening = person.id

        viewModelScope.launch {
            runCatching { app.api.personalChat(person.id) }
                .onSuccess { onOpen(it.id) }
                .onFailure { failure = Failure(it, R.string.newchat_open_failed) }
            // Cleared whether the request succeeded or failed, after [onOpen] has run, so another
            // person can be opened.
            opening = null
        }
    }

    /**
     * With a link, the message is the text, a newline, then the link. A blank link counts as none.
     */
    fun invite(context: Context, text: String) {
        // The link is optional, the invite is not. If we could not fetch it,
        // the text is sent alone.
        val message = link?.takeIf { it.isNotBlank() }?.let { "$text\n$it" } ?: text

        val shared = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message)
        runCatching { context.startActivity(Intent.createChooser(shared, null)) }
        // Failures to start the chooser are ignored.
    }

    // Both filter by the current query.
    fun filterRegistered(people: List<ContactsBook.Registered>) = BookFilter.registered(people, query)
    fun filterOthers(people: List<ContactsBook.Other>) = BookFilter.others(people, query)

    companion object {
        // [modelClass] is ignored and the cast is unchecked, so this must only be asked for a
        // PhoneBookViewModel.
        fun factory(app: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PhoneBookViewModel(app) as T
        }

        /** Second argument to [ContactsData.refresh]: one minute, in milliseconds. */
        private val ASK_AGAIN_AFTER = 60.seconds.inWholeMilliseconds
    }
}
