package org.lorvavex.app.media

/** The text treatments of the Story text tool. */
enum class StoryTextStyle { Plain, Filled, Translucent }
