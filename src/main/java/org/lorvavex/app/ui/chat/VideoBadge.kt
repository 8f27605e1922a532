package org.lorvavex.app.ui.chat

/** What kind of tile a video is drawn in. */
enum class VideoBadge { Chat, ChannelSingle, ChannelCell }
