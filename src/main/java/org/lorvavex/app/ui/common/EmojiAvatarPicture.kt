package org.lorvavex.app.ui.common

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.lorvavex.app.media.AvatarRender

/** Renders the chosen emoji on the chosen background colour. */
fun emojiAvatarPicture(emoji: MutableState<String>, background: MutableIntState): Bitmap = AvatarRender.emoji(emoji.value, background.intValue)
