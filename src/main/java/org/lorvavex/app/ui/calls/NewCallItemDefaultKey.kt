/*
 * Key function that ignores its argument and always returns null.
 */
package org.lorvavex.app.ui.calls

val NewCallItemDefaultKey: (Any?) -> Any? = { null }
