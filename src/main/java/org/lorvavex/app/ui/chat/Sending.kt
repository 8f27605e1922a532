/*
 * Holds a send's label and its progress, which starts at 0f.
 */
package org.lorvavex.app.ui.chat

data class Sending(val label: String, val progress: Float = 0f)
