/*
 * Carries two flags, video and forAnswer, as a value compared field by field.
 */
package org.lorvavex.app.calls

data class CallPermissionRequest(
  val video: Boolean,
  val forAnswer: Boolean,
)
