/*
 * Lists six link actions; their declaration order fixes each constant's ordinal and entries order.
 */
package org.lorvavex.app.data

enum class LinkAction { Copy, Share, Qr, Edit, Reset, Revoke }
