/*
 * Carries a video's width and height, plus nullable seconds and bytes values.
 */
package org.lorvavex.app.ui.chat

internal class VideoShot(val width: Int, val height: Int, val seconds: Double?, val bytes: Long?)
