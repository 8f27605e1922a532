/*
 * Pairs a name with a post id as a plain value.
 */
package org.lorvavex.app.data

data class PostLink(val name: String, val postId: String)
