package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** A privacy rule: the base `value` plus always/never exception lists. */
@Serializable
data class PrivacyRule(
    val value: String,
    val always: List<String> = emptyList(),
    val never: List<String> = emptyList(),
    val alwaysChats: List<String> = emptyList(),
    val neverChats: List<String> = emptyList(),
)
