/*
 * Three modes for post comments: None, Open and CountOnly.
 */
package org.lorvavex.app.ui.chat

enum class PostComments { None, Open, CountOnly }
