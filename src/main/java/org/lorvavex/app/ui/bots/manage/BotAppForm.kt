package org.lorvavex.app.ui.bots.manage

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

import org.lorvavex.app.data.BotAppDraft
import org.lorvavex.app.data.OwnerApp

/**
 * The editable fields of a bot's mini app, each held as Compose state.
 *
 * [Saver] stores all of them as one list, so the form can be kept with rememberSaveable.
 */
class BotAppForm(name: String, short: String, description: String, url: String, hosts: String,privacy: String,
    mode: String, age: String) {
    var name by mutableStateOf(name)
    var short by mutableStateOf(short)
    var description by mutableStateOf(description)
    var url by mutableStateOf(url)
    var hosts by mutableStateOf(hosts)
    var privacy by mutableStateOf(privacy)
    var mode by mutableStateOf(mode)
    var age by mutableStateOf(age)

    /**
     * The arguments are positional, so their order must match the BotAppDraft constructor.
     */
    fun draft(): BotAppDraft =
        BotAppDraft(name, short, description,url, hosts, privacy, mode, age)

    /** Takes a persisted app's values; the short name is left as it is. */
    fun reset(app: OwnerApp) {
        val draft = BotAppDraft.of(app)
        name = draft.name
        description = draft.description
        url = draft.appUrl
        hosts = draft.hosts
        privacy = draft.privacyPolicyUrl
        mode = draft.launchMode
        age = draft.ageRating
    }

    companion object {
        /**
         * With an app, every field, the short name included, comes from that app's draft.
         */
        fun of(app: OwnerApp?): BotAppForm {
            // without an app, both address fields start with https://
            val draft = app?.let(BotAppDraft::of) ?: BotAppDraft(appUrl = "https://", privacyPolicyUrl = "https://")
            return BotAppForm(
                name = draft.name,
                short = draft.shortName,
                description = draft.description,
                url = draft.appUrl,
                hosts = draft.hosts,
                privacy = draft.privacyPolicyUrl,
                mode = draft.launchMode,
                age = draft.ageRating,
            )
        }

        /**
         * Save and restore read the fields by index, so both lists must keep the same eight-field
         * order; a new field needs a slot in both and in the constructor call.
         */
        val Saver: Saver<BotAppForm, Any> = listSaver(
            save = { listOf(it.name, it.short, it.description, it.url, it.hosts, it.privacy, it.mode, it.age) },
            restore = {
                val fields = it
                BotAppForm(fields[0], fields[1], fields[2], fields[3],fields[4], fields[5], fields[6], fields[7])
            },
        )
    }
}
