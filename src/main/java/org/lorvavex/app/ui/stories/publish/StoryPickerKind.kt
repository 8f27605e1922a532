/*
 * Names which audience picker is open; a null state closes it.
 */
package org.lorvavex.app.ui.stories.publish

enum class StoryPickerKind { Except, Close, Selected }
