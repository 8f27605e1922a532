/*
 * Holds three lazy-list item lambdas, each passing a title and text string resource to
 * FriendsEmpty.
 */
package org.lorvavex.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.lorvavex.app.R

/**
 * Shared empty-state items for the friends, incoming and outgoing request lists.
 */
object FriendsEmptyItems {
    /**
     * Each is a val typed as LazyItemScope content, so callers can hand the same lambda instance
     * straight to item.
     */
    internal val friendsEmpty: @Composable LazyItemScope.() -> Unit = {
      FriendsEmpty(R.string.friends_empty_title, R.string.friends_empty_text)
    }
    internal val incomingEmpty: @Composable LazyItemScope.() -> Unit = {
      FriendsEmpty(R.string.friends_incoming_empty_title, R.string.friends_incoming_empty_text)
    }
    internal val outgoingEmpty: @Composable LazyItemScope.() -> Unit = {
      FriendsEmpty(R.string.friends_outgoing_empty_title, R.string.friends_outgoing_empty_text)
    }
  }
