/*
 * Holds a picked theme as a single reference string, ref.
 */
package org.lorvavex.app.ui.chat

internal class PickedTheme(val ref: String)
