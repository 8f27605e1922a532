package org.lorvavex.app.ui.chat

import androidx.annotation.StringRes

/**
 * One stage of a send in progress: its [label], an optional [percent], and its
 * [index] out of [total] stages.
 */
class AttachStage(
    @StringRes val label: Int,
    /** 0–100 when this stage reports measured progress; null = indeterminate. */
    val percent: Int?,
    val index: Int,
    val total: Int,
)
