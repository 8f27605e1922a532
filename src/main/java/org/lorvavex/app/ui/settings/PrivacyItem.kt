/*
 * Enumerates the privacy settings, pairing each stable string key with the title, question and
 * footer string resources and an icon. The key is the string form used outside the enum, and of
 * maps it back to an entry. The companion splits all entries into two display groups.
 */
package org.lorvavex.app.ui.settings

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.automirrored.outlined.PhoneCallback
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SwapCalls
import androidx.compose.ui.graphics.vector.ImageVector
import org.lorvavex.app.R

enum class PrivacyItem(
    val key: String,
    @StringRes val titleRes: Int,
    @StringRes val questionRes: Int,
    @StringRes val footerRes: Int,
    val icon: ImageVector,
    val noNobody: Boolean = false,
) {
    Phone("phone", R.string.privacy_item_phone, R.string.privacy_q_phone, R.string.privacy_f_phone,
        Icons.Outlined.Phone),
    /**
     * noNobody is set only here and on Messages; every other entry keeps the false default.
     */
    PhoneSearch("phoneSearch", R.string.privacy_item_phone_search, R.string.privacy_q_phone_search, R.string.privacy_f_phone_search,
        Icons.Outlined.Search, noNobody = true),
    LastSeen("lastSeen", R.string.privacy_item_last_seen, R.string.privacy_q_last_seen, R.string.privacy_f_last_seen,
        Icons.Outlined.Schedule),
    ReadTime("readTime", R.string.privacy_item_read_time, R.string.privacy_q_read_time, R.string.privacy_f_read_time,
        Icons.Outlined.CheckCircleOutline),
    Photo("photo", R.string.privacy_item_photo, R.string.privacy_q_photo, R.string.privacy_f_photo,
        Icons.Outlined.AccountCircle),
    Bio("bio", R.string.privacy_item_bio, R.string.privacy_q_bio, R.string.privacy_f_bio,
        Icons.AutoMirrored.Outlined.Notes),
    Birthday("birthday", R.string.privacy_item_birthday, R.string.privacy_q_birthday, R.string.privacy_f_birthday,
        Icons.Outlined.CardGiftcard),
    Forwards("forwards", R.string.privacy_item_forwards, R.string.privacy_q_forwards, R.string.privacy_f_forwards,
        Icons.AutoMirrored.Outlined.Forward),
    Calls("calls", R.string.privacy_item_calls, R.string.privacy_q_calls, R.string.privacy_f_calls,
        Icons.AutoMirrored.Outlined.PhoneCallback),
    P2P("p2p", R.string.privacy_item_p2p, R.string.privacy_q_p2p, R.string.privacy_f_p2p,
        Icons.Outlined.SwapCalls),
    Voice("voice", R.string.privacy_item_voice, R.string.privacy_q_voice, R.string.privacy_f_voice,
        Icons.Outlined.Mic),
    Messages("messages", R.string.privacy_item_messages, R.string.privacy_q_messages, R.string.privacy_f_messages,
        Icons.Outlined.ChatBubbleOutline, noNobody = true),
    Invites("invites", R.string.privacy_item_invites, R.string.privacy_q_invites, R.string.privacy_f_invites,
        Icons.Outlined.Groups),
    ;

    /**
     * Phone is the only entry whose default is nobody. All twelve others default to everybody, so
     * LastSeen.default is everybody.
     */
    val default: String get() = if (this == Phone) "nobody" else "everybody"

    companion object {
        /**
         * Does a case-sensitive linear search over all entries. The keys are distinct, so at most
         * one entry matches, and an unknown key such as "Phone" with a capital letter gives null.
         */
        fun of(key: String): PrivacyItem? = entries.firstOrNull { it.key == key }

        /**
         * see holds seven entries and can holds six, and together they cover each of the thirteen
         * entries exactly once. A new entry appears in neither group until it is added to one.
         */
        val see = listOf(Phone, PhoneSearch, LastSeen, ReadTime, Photo, Bio, Birthday)
        val can = listOf(Forwards, Calls, P2P, Voice, Messages, Invites)
    }
}
