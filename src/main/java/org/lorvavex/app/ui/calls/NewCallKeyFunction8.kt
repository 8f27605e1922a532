/*
 * Two-argument wrapper around callKey, taking a person and a video flag.
 */
package org.lorvavex.app.ui.calls

import org.lorvavex.app.data.UserBasic

internal val NewCallKeyFunction8 = { p: UserBasic, v: Boolean -> callKey(p, v) }
