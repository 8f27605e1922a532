package org.lorvavex.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconType

// MARK: Search bar

/** Glass input bar content: pill search field + circular close button. */
@Composable
private fun SearchBarContent(
    colors: FalconColors,
    query: String,
    onQueryChange: (String) -> Unit,
    onClose: () -> Unit,
    closeLabel: String,
    focusRequester: FocusRequester,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pill input.
        val fieldInteraction = remember { MutableInteractionSource() }
        // This is keyed on focusRequester so the lambda stays the same across recompositions.
        // Tapping anywhere on the pill, including the icon and padding, focuses the field.
        val focusField = remember(focusRequester) { { focusRequester.requestFocus() } }
        Row(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .clip(CircleShape)
                .background(if (colors.isDark) Color(0xFF151517) else Color.White.copy(alpha = 0.85f))
                .border(1.dp, colors.chatsDivider, CircleShape)
                .clickable(interactionSource = fieldInteraction, indication = null) { focusField() }
                .padding(start = 14.dp, end = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Search, contentDescription = null,
                modifier = Modifier.size(16.dp), tint = colors.chatsTextSecondary,
            )
            Spacer(Modifier.width(8.dp))
            // The weighted box gives the field all the width left between the search icon and the
            // trailing clear button or spacer.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .testTag("gsearch.field"),
                    textStyle = FalconType.callout.copy(color = colors.chatsText),
                    cursorBrush = SolidColor(colors.chatsGold),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Search,
                    ),
                    decorationBox = { inner ->
                        if (query.isEmpty()) {
                            // The placeholder is drawn before inner(), so the cursor renders over
                            // it. It appears only while query is empty.
                            Text(stringResource(R.string.gsearch_field), color = colors.chatsTextSecondary, maxLines = 1, style = FalconType.callout)
                        }
                        inner()
                    },
                )
            }
            // The clear button takes the full 44dp height, which gives a larger tap target than
            // the 16dp icon. Clearing sends an empty string through onQueryChange, so the owner of
            // query stays the only source of truth.
            if (query.isNotEmpty()) {
                // This is remembered inside the conditional branch, so it is dropped whenever the
                // query becomes empty and recreated when text returns.
                val clearInteraction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .size(width = 40.dp, height = 44.dp)
                        .clickable(
                            interactionSource = clearInteraction, indication = null,
                            onClickLabel = stringResource(R.string.a11y_clear),
                            role = Role.Button,
                        ) { onQueryChange("") },
                    contentAlignment = Alignment.Center,
                ) {
                    // This icon is decorative; the surrounding clickable supplies the button role
                    // and the clear action label.
                    Icon(
                        imageVector = Icons.Filled.Cancel, contentDescription = null,
                        modifier = Modifier.size(16.dp), tint = colors.chatsTextSecondary,
                    )
                }
            } else {
                // Without the clear button, 12dp plus the pill's 2dp end padding gives 14dp,
                // matching the 14dp start inset.
                Spacer(Modifier.width(12.dp))
            }
        }

        // Circular close button.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (colors.isDark) Color(0xFF151517) else Color.White.copy(alpha = 0.85f))
                .border(1.dp, colors.chatsDivider, CircleShape)
                .clickable(onClickLabel = closeLabel, role = Role.Button) { onClose() }
                .semantics { contentDescription = closeLabel }
                .testTag("gsearch.close"),
            contentAlignment = Alignment.Center,
        ) {
            // This icon is decorative; the Box's semantics supply closeLabel as the content
            // description.
            Icon(
                imageVector = Icons.Filled.Close, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = colors.chatsText,
            )
        }
    }
}

// MARK: Results panel

/** Shows the results, a skeleton while searching, or an empty state. */
@Composable
private fun SearchResultsPanel(
    colors: FalconColors,
    query: String,
    phase: SearchPhase,
    lastQuery: String,
    results: List<GlobalSearchResult>,
    channelAvatarModel: (ByteArray?) -> Any,
    onPick: (GlobalSearchResult) -> Unit,
    onInteract: () -> Unit,
) {
    // The clip comes before the background so the fill follows the 16dp rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (colors.isDark) Color(0xFF1C1F23) else Color.White)
            .border(0.5.dp, colors.chatsDivider, RoundedCornerShape(16.dp)),
    ) {
        // Results are checked before the phase, so earlier results stay on screen while a new
        // search runs. The skeleton shows only when there is nothing to show yet.
        when {
            results.isNotEmpty() -> {
                results.forEachIndexed { index, result ->
                    SearchResultRow(
                        result = result, colors = colors, query = query,
                        avatarModel = channelAvatarModel(result.avatarBlob),
                        onClick = { onPick(result) }, onInteract = onInteract,
                    )
                    // Dividers go between rows only, so the last row never gets one.
                    if (index < results.size - 1) {
                        HorizontalDivider(
                            thickness = 0.5.dp, color = colors.chatsDivider,
                            modifier = Modifier.padding(start = 54.dp),
                        )
                    }
                }
            }
            phase == SearchPhase.SEARCHING -> {
                SearchSkeleton(colors = colors)
            }
            (query.isNotEmpty() || lastQuery.isNotEmpty()) -> {
                // The empty state names lastQuery when it is set and falls back to the live query.
                // With both empty, no branch draws anything and the panel stays blank.
                SearchEmptyState(colors = colors, term = lastQuery.ifEmpty { query })
            }
            else -> Unit
        }
    }
}

// MARK: Avatar

@Composable
private fun SearchChannelAvatar(
    colors: FalconColors,
    model: Any,
    caption: String,
) {
    // After Coil fails (or with no blob) the gradient letter circle shows.
    var failed by remember(model) { mutableStateOf(model == null) }
    // 32dp circle with a thin white overlay stroke.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A Coil error sets failed, which switches this circle to the letter fallback. Because
        // failed is remembered against model, a new model gets a fresh load attempt instead of
        // staying on the fallback.
        if (!failed && model != null) {
            coil3.compose.AsyncImage(
                model = model, contentDescription = null,
                contentScale = ContentScale.Crop,
                onState = { s ->
                    if (s is coil3.compose.AsyncImagePainter.State.Error) failed = true
                },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Gradient letter circle.
            AvatarBox(size = 32.dp, shape = CircleShape, color = colors.avatarFillBrush(caption)) {
                // The first character is uppercased, and an empty caption shows "?".
                Text(
                    caption.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                    color = androidx.compose.ui.graphics.Color.White,
                    style = FalconType.avatarGlyph,
                )
            }
        }
        // The 0.5 white@15 % overlay stroke inside.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(0.5.dp, Color.White.copy(alpha = 0.15f), CircleShape),
        )
    }
}

// MARK: Bottom-sheet wrapper

/**
 * Presents [SearchChannelsPage] as a material bottom sheet.
 *
 * `skipPartiallyExpanded = true` makes the sheet open at its full height.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchChannelsSheet(
    onPick: (GlobalSearchResult) -> Unit,
    onCreate: () -> Unit,
    theme: IdentityTheme,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With skipPartiallyExpanded set, the sheet has no half-height resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = modifier,
    ) {
        // Both wrapped callbacks call the caller's handler first and then dismiss. The pick or
        // create action therefore runs before the sheet starts closing.
        SearchChannelsPage(
            theme = theme,
            onPick = {
                onPick(it)
                onDismiss()
            },
            onDismiss = onDismiss,
            onCreateChannel = {
                onCreate()
                onDismiss()
            },
        )
    }
}
