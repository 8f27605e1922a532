/*
 * Two count badge styles, Unread and Archive, carrying no data.
 */
package org.lorvavex.app.ui.common

enum class CountBadgeStyle { Unread, Archive }
