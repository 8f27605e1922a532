package org.lorvavex.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.lorvavex.app.R

/**
 * Shared empty-state items for the friends, incoming and outgoing request lists.
 */
object `ComposableSingletons$FriendsScreenKt` {
    /**
     * Each lambda is built once and reused by every list; it captures no state, only fixed title
     * and text string resources.
     */
    internal val `lambda$996131058`: @Composable LazyItemScope.() -> Unit = {
      FriendsEmpty(R.string.friends_empty_title, R.string.friends_empty_text)
    }
    internal val `lambda$-781157605`: @Composable LazyItemScope.() -> Unit = {
      FriendsEmpty(R.string.friends_incoming_empty_title, R.string.friends_incoming_empty_text)
    }
    internal val `lambda$-8115654`: @Composable LazyItemScope.() -> Unit = {
      FriendsEmpty(R.string.friends_outgoing_empty_title, R.string.friends_outgoing_empty_text)
    }
  }
