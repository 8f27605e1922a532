package org.lorvavex.app.ui.profile

/** Visual style of the media tab strip. */
enum class MediaTabsStyle { Standard, Gold }
