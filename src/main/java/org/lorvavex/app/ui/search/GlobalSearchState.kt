/*
 * Describes the global search screen as one immutable value: the selected scope and query, result
 * lists for each kind, nullable string tokens for apps and media, and flags for loading, failure
 * and expansion.
 */
package org.lorvavex.app.ui.search

import androidx.compose.runtime.Immutable
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.data.SearchScope
import org.lorvavex.app.data.UserBasic

/**
 * Compose may skip recomposition when an equal instance arrives. As a data class, updates go
 * through copy. Null defaults on media, usedApps and foundApps stay distinct from empty lists.
 */
@Immutable
data class GlobalSearchState(
    val scope: SearchScope = SearchScope.Chats,
    val query: String = "",
    val people: List<UserBasic> = emptyList(),
    val messages: List<Message> = emptyList(),
    val channels: List<PublicChannelCard> = emptyList(),
    val media: List<Message>? = null,
    val usedApps: List<MiniAppCard>? = null,
    val allApps: List<MiniAppCard> = emptyList(),
    val appsNext: String? = null,
    val appsLoaded: Boolean = false,
    val appsLoading: Boolean = false,
    val appsAsked: Boolean = false,
    val usedExpanded: Boolean = false,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val foundApps: List<MiniAppCard>? = null,
    val foundFor: String? = null,
    val foundLoading: Boolean = false,
    val mediaNext: String? = null,
    val mediaPaged: Boolean = false,
    val mediaMoreLoading: Boolean = false,
)
