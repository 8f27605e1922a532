/*
 * Five plain constants naming entry points, with no fields or behavior.
 */
package org.lorvavex.app.data

enum class RequestsEntry { ChannelProfile, ChannelEdit, GroupSettings, LinksScreen, LinkScreen }
