/*
 * Click handler that passes its stored id to onSelect when invoked.
 */
package org.lorvavex.app.ui.chat

internal class SectionRowSelectClick(
    private val onSelect: (String) -> Unit,
    private val id: String,
) : Function0<Unit> {
    override fun invoke() = onSelect(id)
}
