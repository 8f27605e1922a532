/*
 * Empty suspend callback for string-taking parameters where nothing should happen.
 */
package org.lorvavex.app.data

internal val noOpStringAction: suspend (String) -> Unit = {}
