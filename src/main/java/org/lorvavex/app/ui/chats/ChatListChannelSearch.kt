/*
 * Forwards a channel search query straight to ChatListViewModel.searchChannels.
 */
package org.lorvavex.app.ui.chats

internal suspend fun searchChannelsFor(viewModel: ChatListViewModel, q: String) = viewModel.searchChannels(q)
