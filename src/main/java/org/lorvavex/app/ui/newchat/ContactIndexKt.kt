/*
 * Turns presence, basic-user and matched-contact records into Person values for the new-chat list,
 * with a nonblank local name or avatar taking precedence over the record's own.
 */
@file:JvmName("ContactIndexKt")

package org.lorvavex.app.ui.newchat

import org.lorvavex.app.data.MatchedContact
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.data.UserPresence

internal fun UserPresence.toPerson(myName: String?, myAvatar: String?) = Person(
    id, username,
    displayName,
    myName.takeIf { !it.isNullOrBlank() } ?: displayName,
    myAvatar.takeIf { !it.isNullOrBlank() } ?: avatar,
)

/**
 * Unlike the presence mapping, this also passes a flag that is true only when accountKind is
 * exactly "bot".
 */
internal fun UserBasic.toPerson(myName: String? = null, myAvatar: String? = null) = Person(
    id, username,
    displayName,
    myName.takeIf { !it.isNullOrBlank() } ?: displayName,
    myAvatar.takeIf { !it.isNullOrBlank() } ?: avatar,
    accountKind == "bot",
)

/**
 * No local name or avatar is passed, so the record's own are used.
 */
internal fun MatchedContact.toPerson() = basic().toPerson()
