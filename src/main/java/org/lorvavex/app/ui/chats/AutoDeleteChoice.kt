/*
 * Defines three auto-delete options to choose from: Same, TurnOff and Confirm.
 */
package org.lorvavex.app.ui.chats

enum class AutoDeleteChoice { Same, TurnOff, Confirm }
