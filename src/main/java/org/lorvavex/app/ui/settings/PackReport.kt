package org.lorvavex.app.ui.settings

/**
 * Data class, so two reports are equal only when all four fields match.
 */
data class PackReport(val id: String, val ownerId: String, val ownerName: String, val subject: String)
