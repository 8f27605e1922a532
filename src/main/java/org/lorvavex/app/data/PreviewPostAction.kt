/*
 * Enumerates exactly two post preview actions: Copy and Report.
 */
package org.lorvavex.app.data

enum class PreviewPostAction { Copy, Report }
