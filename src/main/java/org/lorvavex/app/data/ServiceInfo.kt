/*
 * Pairs a system message kind with an optional title.
 */
package org.lorvavex.app.data

/**
 * Title defaults to null, so a kind alone suffices.
 */
data class ServiceInfo(
    val kind: ServiceKind,
    val title: String? = null,
)
