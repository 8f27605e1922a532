package org.lorvavex.app.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.SearchMediaCell
import org.lorvavex.app.data.SearchScopes
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

// This part of the class holds the content builders of the media section in the
// global search screen: the empty-search notice, the media grid, the show-more
// button and a key lookup helper. LoadingLine and MediaCellView are declared elsewhere.

// --- Media -----------------------------------------------------------------------
@Composable
private fun LazyItemScope.EmptySearchNotice(state: GlobalSearchState) {
	// A query of only whitespace counts as blank and gets the media prompt, not the nothing-found
	// text.
	val text = stringResource(
		if (state.query.isBlank()) R.string.gsearch_media_empty else R.string.gsearch_nothing
	)
	Text(
		text = text,
		modifier = Modifier
			.fillMaxWidth()
			.padding(horizontal = 24.dp, vertical = 32.dp)
			.testTag("gsearch.empty"),
		color = Falcon.colors.chatsTextSecondary,
		textAlign = TextAlign.Center,
		style = FalconType.subheadline,
	)
}

@Composable
private fun LazyItemScope.MediaGrid(
	items: List<SearchMediaCell>,
	onOpen: (SearchMediaCell) -> Unit,
) {
	// The column count depends on the screen width.
	val cols = SearchScopes.mediaColumns(LocalConfiguration.current.screenWidthDp)
	Column(
		modifier = Modifier
			.fillMaxWidth()
			.padding(horizontal = 12.dp),
		verticalArrangement = Arrangement.spacedBy(3.dp),
	) {
		// chunked throws IllegalArgumentException if cols is not positive, so mediaColumns must
		// return at least 1. Only the last row can be short: 7 items in 3 columns give rows of 3,
		// 3 and 1.
		items.chunked(cols).forEach { row ->
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.spacedBy(3.dp),
				verticalAlignment = Alignment.Top,
			) {
				// Each cell takes weight 1f, so the cells of a full row share its width equally,
				// less the 3.dp gaps.
				row.forEach { m ->
					MediaCellView(
						cell = m,
						modifier = Modifier.weight(1f),
					) { onOpen(m) }
				}
				// хвостовые пустые ячейки, чтобы тайлы не растягивались на неполной строке
				repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
			}
		}
	}
}

@Composable
private fun LazyItemScope.ShowMoreMediaButton(
	state: GlobalSearchState,
	onClick: () -> Unit,
) {
	Box(
		modifier = Modifier
			.fillMaxWidth()
			.padding(top = 8.dp),
		contentAlignment = Alignment.Center,
	) {
		// While more media is loading, the button is replaced by LoadingLine, so it cannot be
		// tapped again.
		if (state.mediaMoreLoading) {
			LoadingLine()
		} else {
			// The clip comes before clickable so the ripple keeps the rounded corners, and the
			// padding comes after it so the touch area includes the padding.
			Text(
				text = stringResource(R.string.p4_show_more),
				modifier = Modifier
					.clip(RoundedCornerShape(8.dp))
					.clickable(onClick = onClick)
					.padding(horizontal = 16.dp, vertical = 10.dp)
					.testTag("gsearch.media.more"),
				color = Falcon.colors.chatsGoldText,
				style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
			)
		}
	}
}

// --- Хелперы ---------------------------------------------------------------------

private fun Map<String, Chat>.chatForKey(key: String): Chat? =
	this[key]
