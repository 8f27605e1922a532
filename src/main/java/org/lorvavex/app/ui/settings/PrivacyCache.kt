/*
 * Holds privacy rules by key in one process-wide StateFlow, so collectors see every change. Each
 * write assigns a new map instead of mutating the old one, and put adds a key or overwrites it.
 */
package org.lorvavex.app.ui.settings

import kotlinx.coroutines.flow.MutableStateFlow
import org.lorvavex.app.data.PrivacyRule

object PrivacyCache {
    val rules = MutableStateFlow<Map<String, PrivacyRule>>(emptyMap())

    fun put(key: String, rule: PrivacyRule) {
        rules.value = rules.value + (key to rule)
    }

    // Replaces the whole cache, dropping entries without a rule
    fun putAll(values: Map<String, PrivacyRule?>) {
        rules.value = values.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
    }

    fun clear() {
        rules.value = emptyMap()
    }
}
