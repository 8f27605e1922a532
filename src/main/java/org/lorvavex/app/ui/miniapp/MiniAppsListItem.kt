/*
 * Draws one entry of the all-apps list as a clickable AppLine with the card's age rating, opening
 * it through OpenMiniAppAction. MiniAppsListItem looks the card up by index in a list it holds,
 * while MiniAppListItem takes the card directly. Both build the same modifier chain.
 */
package org.lorvavex.app.ui.miniapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MiniAppCard

internal class MiniAppsListItem(
    private val items: List<MiniAppCard>,
    private val app: AppContainer,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val card = items[index]
        AppLine(
            card,
            card.ageRating,
            Modifier
                .clickable(
                    onClick =
                        remember(app, card) {
                            // Remembered per app and card, so the click action keeps its identity
                            // across recompositions.
                            OpenMiniAppAction(app, card)
                        },
                ).padding(vertical = 4.dp)
                .testTag("miniapp.list.item"),
        )
    }
}

/** One app of the all-apps list: its line, opening the app on tap. */
@Composable
internal fun MiniAppListItem(card: MiniAppCard, app: AppContainer) {
    AppLine(
        card,
        card.ageRating,
        Modifier
            .clickable(onClick = remember(app, card) { OpenMiniAppAction(app, card) })
            .padding(vertical = 4.dp)
            .testTag("miniapp.list.item"),
    )
}
