package org.lorvavex.app.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconMotion
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.goldChrome

/**
 * The search pill: a magnifier, a plain text field, a themed gold caret, a
 * clear button and a sliding "cancel" dismissal.
 *
 *  1. the [testTag] is set on the inner text field,
 *  2. the caret colour is the themed gold passed as the field's `cursorBrush`,
 *  3. tapping anywhere on the control requests focus via [focusRequester],
 *  4. focus changes are published through [onFocusChange],
 *  5. [onSearch] runs as the KeyboardActions.onSearch action (ImeAction.Search).
 */
@Composable
fun SearchPill(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    testTag: String,
    modifier: Modifier = Modifier,
    /** Narrow-width fallback. When set, the placeholder fits the long form and
     *  drops to this one rather than clipping. */
    compactPlaceholder: String? = null,
    /** Glass (default) or Chrome; Chrome uses the gold-chrome fill, a 48dp
     *  height and a centred placeholder while idle. */
    style: SearchStyle = SearchStyle.Glass,
    height: Dp = 50.dp,
    /** Body type for the field and its placeholder. */
    textStyle: TextStyle = FalconType.callout,
    /** Optional trailing content inside the pill; no slot when null. */
    trailing: (@Composable () -> Unit)? = null,
    focusRequester: FocusRequester = remember { FocusRequester() },
    onFocusChange: (Boolean) -> Unit = {},
    onSearch: () -> Unit = {},
) {
    val colors = Falcon.colors
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Mirrors the field's focus so that the cancel and compact layout can react. It starts false
    // and changes only through onFocusChanged.
    var focused by remember { mutableStateOf(false) }
    // Despite its name, this source belongs to the whole-control click that requests focus. The
    // cancel text has its own source.
    val cancelSource = remember { MutableInteractionSource() }
    // The cancel stays visible while focused or while a query is held.
    val clearVisible = focused || value.isNotEmpty()
    // Compact applies only to Chrome when the field is unfocused and empty. Typing or focusing
    // switches the row back to start-aligned with a filling field.
    val compact = style == SearchStyle.Chrome && !clearVisible
    // Chrome always uses 48dp and ignores the height argument. Only Glass honours it.
    val height = if (style == SearchStyle.Chrome) 48.dp else height
    // The glyph is one dp larger while compact, when it sits centred beside the placeholder.
    val glyph = if (compact) 17.dp else 16.dp
    val pillShape = CircleShape
    val rowFill = when (style) {
        SearchStyle.Chrome -> Modifier.goldChrome(pillShape, glowRadius = 6.dp)
        SearchStyle.Glass -> Modifier
            .clip(pillShape)
            .background(if (colors.isDark) Color(0xFF151517) else Color.White.copy(alpha = 0.85f))
            .border(1.dp, colors.chatsDivider, pillShape)
    }
    // Caret colour.
    val chromeSearchGold = if (style == SearchStyle.Chrome) colors.chatBarGold else colors.chatsGold

    // Caps the system font scale for the whole row at 1.35, so large text settings cannot overflow
    // the fixed pill height.
    CapFontScale(max = 1.35f) {
    androidx.compose.foundation.layout.Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One tappable row: magnifier + field + clear. Tapping anywhere inside
        // the rounded control requests focus.
        val control = Modifier
            .weight(1f)
            .height(height)
            .then(rowFill)
            .clickable(
                interactionSource = cancelSource,
                indication = null,
                role = Role.Button,
            ) { focusRequester.requestFocus() }
            .padding(
                start = if (style == SearchStyle.Chrome) 16.dp else 14.dp,
                end = if (trailing != null) 2.dp else if (style == SearchStyle.Chrome) 16.dp else 14.dp,
            )
        // With a trailing slot, the end padding drops to 2dp so that the slot's own content sets
        // the inset.
        Row(
            modifier = control,
            // Compact: the glyph and placeholder read as one centred unit.
            horizontalArrangement = if (compact) Arrangement.Center else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.Search,
                contentDescription = null,
                modifier = Modifier.size(glyph),
                tint = colors.chatsTextSecondary,
            )
            Spacer(Modifier.width(8.dp))
            // Compact: the field keeps its content width; otherwise it fills the row.
            Box(
                modifier = if (compact) Modifier else Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Focus, the test tag and the focus requester all live on this field. The
                // whole-control click forwards to the same requester, so a tap anywhere focuses
                // it.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = (if (compact) Modifier else Modifier.fillMaxWidth())
                        .testTag(testTag)
                        .focusRequester(focusRequester)
                        .onFocusChanged {
                            // Local state is updated before the caller is told, so clearVisible
                            // and compact recompose on the same focus event.
                            focused = it.isFocused
                            onFocusChange(it.isFocused)
                        },
                    singleLine = true,
                    textStyle = textStyle.copy(color = colors.chatsText),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Search,
                    ),
                    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                    // Themed caret.
                    cursorBrush = SolidColor(chromeSearchGold),
                    decorationBox = { inner ->
                        if (value.isEmpty()) {
                            if (compactPlaceholder != null) {
                                // Falls back to the compact placeholder when the
                                // full one doesn't fit.
                                FitFirst(
                                    { PlaceholderText(placeholder, textStyle) },
                                    { PlaceholderText(compactPlaceholder, textStyle) },
                                )
                            } else {
                                PlaceholderText(placeholder, textStyle)
                            }
                        }
                        inner()
                    },
                )
            }
            // The clear button needs a non-empty query, while the cancel also shows on focus
            // alone. A focused but empty field therefore has a cancel and no clear.
            if (value.isNotEmpty()) {
                // Clear button: a 36×44 tap area around a 16dp glyph.
                Box(
                    modifier = Modifier
                        .size(36.dp, 44.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClickLabel = stringResource(R.string.a11y_clear),
                            role = Role.Button,
                        ) { onValueChange("") },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Cancel,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.chatsTextSecondary,
                    )
                }
            }
            // The trailing slot is placed after the clear button and stays inside the tappable
            // pill, so any taps it does not consume still request focus.
            trailing?.invoke()
        }

        // The trailing "cancel" slides in beside the pill while focused or while
        // a query is held; it clears the query, drops focus and hides the keyboard.
        AnimatedVisibility(
            visible = clearVisible,
            enter = slideInHorizontally(animationSpec = FalconMotion.snappy220()) { it } + fadeIn(),
            exit = slideOutHorizontally(animationSpec = FalconMotion.snappy220()) { it } + fadeOut(),
        ) {
            Text(
                stringResource(R.string.action_cancel),
                modifier = Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                    ) {
                        // The query is cleared first so the placeholder is back before focus
                        // drops. Cancel can show with a query held and no focus; then clearFocus
                        // raises no focus event, and only the explicit onFocusChange(false) tells
                        // the caller.
                        onValueChange("")
                        focusManager.clearFocus()
                        keyboard?.hide()
                        // When the field was focused, onFocusChanged also reports false, so the
                        // caller may receive false twice.
                        onFocusChange(false)
                    }
                    .padding(vertical = 8.dp),
                color = if (style == SearchStyle.Chrome) colors.chatsGoldText else colors.chatsGold,
                maxLines = 1,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
            )
        }
    }
    }
}

/**
 * The placeholder is single-line and clipped rather than ellipsised. With a compact placeholder,
 * FitFirst picks the fallback whenever the long form does not fit.
 */
@Composable
private fun PlaceholderText(text: String, textStyle: TextStyle) = Text(
    text,
    color = Falcon.colors.chatsTextSecondary,
    maxLines = 1,
    overflow = TextOverflow.Clip,
    style = textStyle,
)
