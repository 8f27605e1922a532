package org.lorvavex.app.data

import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Bot rules: shared logic for the bot docs, the bot page and the bot settings.
 *  Every branch behind the UI lives here as a pure function of known state. */
object BotRules {

    // ---- language ----

    /** RU / EN / UK by the first two letters of the code; an unknown language
     *  falls back to RU. */
    fun lang(code: String?): String = when (code?.lowercase(Locale.ROOT)?.take(2)) {
        "en" -> "en"
        "uk" -> "uk"
        else -> "ru"
    }

    /** The bot docs carry only RU/EN; UK falls back to RU. */
    fun docsLang(code: String?): String = if (lang(code) == "en") "en" else "ru"

    /**
     * The id is appended as the URL fragment by botsDocUrl.
     */
    enum class Anchor(val id: String) {
        Key("key"),
        Profile("profile"),
        Commands("commands"),
        MiniApps("miniapps"),
        Groups("groups"),
        Rights("rights")
    }

    /** {SITE}/bots?lang={r}{#anchor} — the bot docs page. */
    fun botsDocUrl(code: String?, anchor: Anchor? = null): String =
        "$SITE/bots?lang=${docsLang(code)}${anchor?.let { "#${it.id}" } ?: ""}"

    /** {SITE}/bots/rules?lang={r} — the rules. */
    fun rulesUrl(code: String?): String = "$SITE/bots/rules?lang=${lang(code)}"

    /** {SITE}/bots/privacy?lang={r} — the standard privacy policy for bots. */
    fun standardPolicyUrl(code: String?): String =
        "$SITE/bots/privacy?lang=${lang(code)}"

    // ---- the page: the order of sections by state ----

    /** From the bot's detail screen. */
    enum class Section { Header, Frozen, Key, Settings, Link, Log, Actions, Rules, Deleted }

    /** Pure order — the screen only lays out what is returned.
     *  Deleted: the page is only the header and the deleted notice. */
    fun pagePlan(status: String): List<Section> = when (status) {
        "deleted" -> listOf(Section.Header, Section.Deleted)
        "frozen" -> listOf(
            Section.Header, Section.Frozen, Section.Key, Section.Settings,
            Section.Link, Section.Log, Section.Actions, Section.Rules
        )
        else -> listOf(
            Section.Header, Section.Key, Section.Settings, Section.Link,
            Section.Log, Section.Actions, Section.Rules
        )
    }

    // ---- bot settings ----

    /** Settings sub-sections: a section appears only when the feature is
     *  available; if canJoinGroups isn't known, the Groups section stays hidden. */
    enum class SettingsSection { Groups, Rights, Policy }

    fun settingsSections(
        canJoinKnown: Boolean,
        groups: Boolean,
        manage: Boolean
    ): List<SettingsSection> = buildList {
        if (groups && canJoinKnown) add(SettingsSection.Groups)
        // Rights need groups as well as manage; unlike the Groups section, they don't need
        // canJoinKnown.
        if (manage && groups) add(SettingsSection.Rights)
        // Policy depends on manage alone.
        if (manage) add(SettingsSection.Policy)
    }

    /** Rows of the bot's settings list. */
    enum class SettingsRow { Info, Commands, MiniApps, BotSettings }

    /** The rows in their order; MiniApps only when the feature is known and enabled.
     *  The screen only walks the result. */
    fun settingsRows(
        appsKnown: Boolean,
        miniapps: Boolean,
    ): List<SettingsRow> = buildList {
        add(SettingsRow.Info)
        add(SettingsRow.Commands)
        // Both conditions are needed; an unknown feature state hides the row even when miniapps is
        // true.
        if (appsKnown && miniapps) add(SettingsRow.MiniApps)
        add(SettingsRow.BotSettings)
    }

    /** Mask `•••• •••• …ABCD`, or null without a key tail. */
    fun keyMask(last4: String?): String? =
        last4?.ifBlank { null }?.let { "$MASK …$it" }

    /** The row in the card: the key tail, or «none». */
    fun keyValue(last4: String?): String =
        last4?.ifBlank { null }?.let { "…$it" } ?: "none"

    /** A key is issued only for an active bot; an existing key can be revoked
     *  unless the bot is deleted. */
    fun canIssueKey(status: String): Boolean = status == "active"
    /**
     * A frozen bot can still have its key revoked, but canIssueKey only allows a new key for an
     * active bot.
     */
    fun canRevokeKey(status: String, hasKey: Boolean): Boolean =
        hasKey && status != "deleted"

    // ---- default rights: saved via `defaultGroupRights`/`defaultChannelRights` ----

    /** The editable settings state taken from the card. */
    fun draftOf(card: BotCard): BotSettingsDraft =
        BotSettingsDraft(
            canJoinGroups = card.canJoinGroups,
            groupPrivacy = card.groupPrivacy,
            groupRights = card.defaultRights?.enabled("group").orEmpty(),
            channelRights = card.defaultRights?.enabled("channel").orEmpty(),
            policy = card.privacyPolicyUrl.orEmpty()
        )

    /** How many rights this place has. */
    fun rightsTotal(place: String): Int = BotRight.of(place).size

    /** «on/total» for a set of rights of this place. */
    fun rightsCount(enabled: Set<String>, place: String): Pair<Int, Int> {
        // Names in enabled that this place doesn't know are not counted: enabled {a, x} with known
        // {a, b, c} gives 1 to 3.
        val known = BotRight.of(place).map { it.api }.toSet()
        return enabled.count { it in known } to known.size
    }

    /** The PATCH body with only the fields that differ from the card.
     *  Group fields need the groups feature; rights need manage and groups;
     *  the policy needs manage. */
    fun settingsPatch(
        card: BotCard,
        draft: BotSettingsDraft,
        manage: Boolean,
        groups: Boolean
    ): kotlinx.serialization.json.JsonObject {
        // Comparing against draftOf(card) rather than the raw card keeps the same normalization on
        // both sides: missing rights become empty sets and a missing policy becomes "".
        val base = draftOf(card)
        return kotlinx.serialization.json.buildJsonObject {
            // When the card doesn't know canJoinGroups, no group field is sent at all, even if the
            // draft changed one.
            if (groups && card.canJoinGroups != null) {
                // null in the draft → the field stays untouched
                if (draft.canJoinGroups != null && draft.canJoinGroups != base.canJoinGroups) {
                    put("canJoinGroups", kotlinx.serialization.json.JsonPrimitive(draft.canJoinGroups))
                }
                if (draft.groupPrivacy != base.groupPrivacy) {
                    put("groupPrivacy", kotlinx.serialization.json.JsonPrimitive(draft.groupPrivacy))
                }
            }
            if (manage && groups) {
                if (draft.groupRights != base.groupRights) {
                    put("defaultGroupRights", rightsBody(draft.groupRights, "group"))
                }
                if (draft.channelRights != base.channelRights) {
                    put("defaultChannelRights", rightsBody(draft.channelRights, "channel"))
                }
            }
            // Both sides are trimmed, so a change in whitespace alone sends nothing; clearing the
            // field sends "".
            if (manage && draft.policy.trim() != base.policy.trim()) {
                put("privacyPolicyUrl", kotlinx.serialization.json.JsonPrimitive(draft.policy.trim()))
            }
        }
    }

    /** The full `default*Rights` body for a place (every right of the place as a
     *  boolean), or JSON `null` if none of the place's rights is enabled. */
    fun rightsBody(enabled: Set<String>, place: String): JsonElement {
        val rights = BotRight.of(place)
        // A place with no enabled rights is sent as JSON null rather than an object of all false
        // values.
        if (rights.none { it.api in enabled }) return JsonNull
        return buildJsonObject {
            // Every right of the place is written, so the body replaces the whole set; names in
            // enabled that the place doesn't know are dropped.
            for (r in rights) put(r.api, JsonPrimitive(r.api in enabled))
        }
    }

    /** Client-side policy URL check: must be https and without whitespace.
     *  Empty means clearing the field and is not an error. */
    fun policyError(text: String): String? {
        val t = text.trim()
        // Empty means clearing and returns no error; text longer than POLICY_MAX is rejected
        // before the other checks run.
        if (t.isEmpty() || t.length > POLICY_MAX) return if (t.isEmpty()) null else "privacy_url_invalid"
        if (!t.startsWith("https://", ignoreCase = true) || t.length <= 8) return "privacy_url_invalid"
        if (t.any { it.isWhitespace() }) return "privacy_url_invalid"
        return null
    }

    // ---- the bot's policy ----

    private fun https(url: String?): String? =
        url?.trim()?.takeIf { it.startsWith("https://", ignoreCase = true) && it.length > 8 }

    /** The policy shown in a bot's profile: the app's own policy for the nest
     *  account, otherwise the bot's https URL, or null. */
    fun profilePolicy(botId: String, nestId: String, url: String?, standard: Boolean): BotProfilePolicy? = when {
        // The nest account always gets the app's own policy, whatever URL it carries, and it is
        // never marked as standard.
        botId == nestId -> BotProfilePolicy(FALCON_POLICY, false)
        https(url) != null -> BotProfilePolicy(https(url)!!, standard)
        else -> null
    }

    /** The policy of an app entry: the app's URL, then the bot's, then the standard page. */
    fun appPolicy(appUrl: String?, botUrl: String?, code: String?): String =
        https(appUrl) ?: https(botUrl) ?: standardPolicyUrl(code)

    /** The host of a policy URL without `www.`, or null if it can't be parsed. */
    fun policyHost(url: String?): String? =
        url?.let { runCatching { URI(it.trim()).host }.getOrNull() }
            ?.removePrefix("www.")?.takeIf { it.isNotBlank() }

    /** Custom policy URLs heard per bot; standard policies are not stored. */
    private val botPolicies = ConcurrentHashMap<String, String>()

    /** Remembers a bot's own https policy; anything else clears the entry. */
    fun rememberBotPolicy(botId: String, url: String?, standard: Boolean) {
        // A blank id is ignored, so nothing is stored under an empty key.
        if (botId.isBlank()) return
        // A standard policy or a non-https URL removes any earlier entry instead of keeping it.
        val ours = https(url)?.takeIf { !standard }
        if (ours == null) botPolicies.remove(botId) else botPolicies[botId] = ours
    }
    /**
     * Null both for a bot never heard of and for one whose entry was cleared.
     */
    fun botPolicy(botId: String): String? = botPolicies[botId]

    /**
     * Counts Unicode code points rather than UTF-16 units, so an emoji made of a surrogate pair
     * counts as 1, not 2.
     */
    private fun length(text: String): Int = text.codePointCount(0, text.length)

    // ---- about limit, counted in code points ----

    fun aboutCount(about: String): Int = length(about.trim())

    /**
     * The text is trimmed before counting, so leading and trailing spaces don't count toward the
     * limit, while clampAbout counts them.
     */
    fun aboutOk(about: String): Boolean = aboutCount(about) <= ABOUT_MAX

    /** Trims the text to the limit. */
    fun clampAbout(text: String): String {
        if (length(text) <= ABOUT_MAX) return text
        // Cutting at a code point offset never splits a surrogate pair; 130 code points become the
        // first 120.
        val end = text.offsetByCodePoints(0, ABOUT_MAX)
        return text.substring(0, end)
    }

    // ---- username: maps the name check answer ----

    /** One username state: "ok", a known rejection reason, or "chars". */
    fun usernameState(check: BotNameCheck?): String? = when {
        check == null -> null // not yet checked
        check.ok -> "ok"
        // Any reason outside USERNAME_REASONS, including null, is reported as "chars".
        check.reason in USERNAME_REASONS -> check.reason
        else -> "chars"
    }

    /** Rejection reasons passed through as they are. */
    private val USERNAME_REASONS = setOf("taken", "tail", "chars", "length", "reserved")

    /** `name` is required, up to 64 characters; the username must be checked ok;
     *  `about` must fit its limit. */
    fun canCreate(name: String, usernameState: String?, about: String): Boolean =
        name.trim().isNotEmpty() && length(name.trim()) <= NAME_MAX &&
            usernameState == "ok" &&
            aboutOk(about)

    /** The create body: name and username; `about` only with manage and when not empty. */
    fun createBody(name: String, username: String, about: String?, manage: Boolean): JsonObject =
        buildJsonObject {
            put("name", JsonPrimitive(name.trim()))
            put("username", JsonPrimitive(username.trim()))
            val a = about?.trim().orEmpty()
            // Without manage, a non-empty about is left out of the body; aboutAfterCreate keeps it
            // locally instead.
            if (manage && a.isNotEmpty()) put("about", JsonPrimitive(a))
        }

    /** Without manage the about text wasn't sent on create, so it is kept locally. */
    fun aboutAfterCreate(about: String?, manage: Boolean): String? =
        about?.trim()?.takeIf { !manage && it.isNotEmpty() }

    // ---- bot rows: where a tap opens something other than a normal chat ----

    /** Where a tap on a bot row leads; null is an ordinary open.
     *  The nest account opens My Bots (with manage); a bot's valid main
     *  app opens only when miniapps are enabled. */
    fun openFor(userId: String, bot: AccountBot?, nestId: String, manage: Boolean, miniapps: Boolean): BotOpen? =
        when {
            // Without manage, the nest account opens as an ordinary chat even if it has a main
            // app.
            userId == nestId -> if (manage) BotOpen.MyBots else null
            else -> bot?.mainApp?.takeIf { it.valid && miniapps }?.let { BotOpen.App(it) }
        }

    /** A chat list row. Archive, selection and search open as usual —
     *  only a plain tap on a personal chat is intercepted. */
    fun chatRowOpen(
        chat: Chat,
        myId: String,
        archived: Boolean,
        selecting: Boolean,
        searching: Boolean,
        nestId: String,
        manage: Boolean,
        miniapps: Boolean
    ): BotOpen? {
        if (archived || selecting || searching) return null
        if (chat.type != "personal") return null
        // A chat whose members are all myId has no other member and opens as usual.
        val other = chat.members.firstOrNull { it.userId != myId } ?: return null
        return openFor(other.userId, other.user.bot, nestId, manage, miniapps)
    }

    // ---- the log ----

    /** An unknown via maps to null. */
    enum class LogVia { App, Nest, Page, Api }

    /**
     * Matching is exact and case-sensitive.
     */
    fun logVia(via: String?): LogVia? = when (via) {
        "app" -> LogVia.App
        "nest" -> LogVia.Nest
        "page" -> LogVia.Page
        "api" -> LogVia.Api
        else -> null
    }

    /** detail = a known reason key or a key tail. */
    sealed interface LogDetail {
        data class Reason(val key: String) : LogDetail
        data class Tail(val text: String) : LogDetail
    }

    fun logDetail(detail: String?): LogDetail? {
        val raw = detail?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // a short text starting with «…» is a key tail («…XXXX»)
        if (raw.startsWith("…") && raw.length <= 8) return LogDetail.Tail(raw)
        return when (raw) {
            "owner", "bot_deleted", "reissue" -> LogDetail.Reason(raw)
            "leak_message", "leak_url" -> LogDetail.Reason("leak_message")
            else -> null
        }
    }

    /** A blank label => the action itself. */
    fun logTitle(entry: BotLogEntry): String = entry.label.ifBlank { entry.action }

    // ---- constants ----
    const val ABOUT_MAX = 120
    /**
     * canCreate counts it in code points on the trimmed name.
     */
    const val NAME_MAX = 64
    const val DESCRIPTION_MAX = 512
    const val POLICY_MAX = 512
    const val RULES_APPROVED = true
    /** The masked part of a key. */
    const val MASK = "•••• ••••"
    const val SITE = "https://messenger.example"
    /** The app's own privacy policy. */
    const val FALCON_POLICY = "$SITE/privacy"
    /** The standard privacy policy for bots. */
    const val STANDARD_POLICY = "$SITE/bots/privacy"
}
