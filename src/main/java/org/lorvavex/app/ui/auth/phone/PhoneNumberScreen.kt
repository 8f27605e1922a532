/*
 * Draws the phone sign-in step from a PhoneLoginState it is given, and reports every user action
 * through callbacks instead of changing that state itself. The number field is rebuilt from the
 * state on each recomposition, so typed text reaches the screen only after the caller feeds it
 * back through onNumber. The only local state is which overlay is open (the country picker dialog
 * or the "why" sheet), plus a focus requester that the first-composition effect and the picker's
 * pick handler both point at the number field. The picker sorts and filters PhoneNumbers.countries
 * by the app locale and reports a choice through onCountry. The sheet closes itself before it runs
 * the password callback.
 */
package org.lorvavex.app.ui.auth.phone

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.Collator
import java.util.Locale
import org.lorvavex.app.R
import org.lorvavex.app.data.PhoneCountry
import org.lorvavex.app.data.PhoneNumbers
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.auth.SubmitButton

/**
 * Phone number step: country row, number field, confirmation of the complete number, error banner,
 * the "why" link and the optional password sign-in link.
 */
@Composable
fun PhoneNumberScreen(
    state: PhoneLoginState,
    onBack: () -> Unit,
    onNumber: (String) -> Unit,
    onCountry: (PhoneCountry) -> Unit,
    onNext: () -> Unit,
    onPassword: (() -> Unit)?,
    title: String? = null,
    text: String? = null,
) {
    val colors = Falcon.colors
    // Saveable, so an open picker or sheet is still open after the activity is recreated, for
    // example on rotation; the two flags are independent.
    var showCountry by rememberSaveable { mutableStateOf(false) }
    var showWhy by rememberSaveable { mutableStateOf(false) }
    // The initial focus effect and the picker's onPick both use this one requester, and it only
    // works once it is attached to the number field below.
    val requester = remember { FocusRequester() }
    val context = LocalContext.current
    // Keyed on context, so the locale is read again only when the context changes. The same locale
    // names the country in this row and in the picker.
    val locale = remember(context) { AppLocale.locale(context) }

    StepScaffold(onBack = onBack, tag = "phone.number.screen") {
        StepTitle(title ?: stringResource(R.string.phone1_number_title), text ?: stringResource(R.string.phone1_number_text))
        Spacer(Modifier.height(24.dp))

        Text(
            stringResource(R.string.phone1_country),
            color = colors.textSecondary,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
        )
        Spacer(Modifier.height(7.dp))
        val fieldShape = RoundedCornerShape(14.dp)
        // The whole row is the tap target. Tapping only sets showCountry, and the picker itself is
        // composed after the scaffold.
        Row(
            Modifier.fillMaxWidth()
                .clip(fieldShape)
                .background(colors.textPrimary.copy(alpha = 0.04f))
                .border(1.dp, colors.borderLight, fieldShape)
                .clickable { showCountry = true }
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .testTag("phone.country"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = state.country.flag, fontSize = 20.sp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) with maxLines = 1 lets a long country name take only the space left, so
            // it never pushes the dial code or the arrow off the row.
            Text(
                text = state.country.name(locale),
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                maxLines = 1,
                style = FalconType.body,
            )
            Text(text = state.country.plusDial, color = colors.textSecondary, style = FalconType.body)
            Spacer(Modifier.width(4.dp))
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.textTertiary,
            )
        }

        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.phone1_number_field),
            color = colors.textSecondary,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
        )
        Spacer(Modifier.height(7.dp))
        val raw = state.raw
        // Raw input is shown as typed; otherwise the national digits are shown.
        val shown = raw ?: state.national
        // A new TextFieldValue is built on each recomposition with the selection at the end, so
        // the caret always sits after the last character. For example, shown "5551234" gives
        // TextRange(7), and a caret the user moved into the middle jumps back to the end after the
        // next edit.
        val typed = TextFieldValue(shown, TextRange(shown.length))
        // The border turns to the danger color at 60% alpha whenever state.problem is non-null,
        // and goes back to borderLight once the problem clears.
        Row(
            Modifier.fillMaxWidth()
                .clip(fieldShape)
                .background(colors.textPrimary.copy(alpha = 0.04f))
                .border(
                    1.dp,
                    if (state.problem != null) colors.danger.copy(alpha = 0.6f) else colors.borderLight,
                    fieldShape,
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dial code is drawn outside the text field, so it is never part of the edited
            // text, and onNumber receives only what the user typed after it.
            Text(
                text = state.country.plusDial,
                modifier = Modifier.testTag("phone.dial"),
                color = colors.textPrimary,
                style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Medium),
            )
            Spacer(Modifier.width(10.dp))
            // A 1dp by 22dp vertical divider between the dial code and the input.
            Box(Modifier.width(1.dp).height(22.dp).background(colors.borderLight))
            Spacer(Modifier.width(10.dp))
            Box(Modifier.weight(1f)) {
                // The Box stacks the placeholder under the field. The placeholder is drawn only
                // while the text is empty, so it disappears with the first character.
                if (typed.text.isEmpty()) {
                    Text(
                        text = PhoneNumbers.placeholder(state.country),
                        color = colors.textTertiary,
                        style = TextStyle(fontSize = 18.sp, letterSpacing = 0.5.sp),
                    )
                }
                // onValueChange passes on only the text and drops the new selection and
                // composition. The field shows the edit only when the caller updates the state and
                // this screen recomposes.
                BasicTextField(
                value = typed,
                onValueChange = { entered ->
                    onNumber(entered.text)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(requester)
                    .testTag("phone.field"),
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 18.sp, letterSpacing = 0.5.sp),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(onNext = { onNext() }),
                singleLine = true,
                visualTransformation = remember(state.country, raw != null) {
                    // Raw input is not masked, so pasted separators stay visible.
                    if (raw != null) VisualTransformation.None else PhoneMask(state.country)
                },
                cursorBrush = SolidColor(colors.accent),
            )
            }
        }

        // Scrolls the confirmation and error block into view when it changes.
        val revealAnchor = remember { BringIntoViewRequester() }
        // Restarts whenever completeness or the problem changes. A change to an incomplete number
        // with no problem restarts the effect but scrolls nothing. Going from no problem to a
        // problem, or from incomplete to complete, scrolls the block into view.
        LaunchedEffect(state.input.complete, state.problem) {
            if (state.input.complete || state.problem != null) revealAnchor.bringIntoView()
        }
        // The column holds the confirmation, the error banner and the Next button, so bringing it
        // into view also shows the button above the keyboard.
        Column(Modifier.fillMaxWidth().bringIntoViewRequester(revealAnchor)) {
        // Echoes the complete number as it will be used.
        if (state.input.complete) {
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.accent.copy(alpha = 0.08f))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .testTag("phone.confirm"),
            ) {
                Text(
                    stringResource(R.string.phone1_number_confirm),
                    color = colors.textSecondary,
                    style = FalconType.footnote,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = state.input.pretty,
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
        // The banner is placed after the confirmation, and both can show at once when the number
        // is complete and a problem is also set.
        state.problem?.let { problem ->
            Spacer(Modifier.height(12.dp))
            PhoneErrorBanner(problem.text())
        }

        // This spacer and the button stay inside the revealed column, so the button's busy state
        // and enabled state are handled within the scrolled block.
        Spacer(Modifier.height(20.dp))
        // The button is enabled only for a complete number.
        SubmitButton(
            title = stringResource(R.string.phone1_next),
            busy = state.busy,
            enabled = state.input.complete,
            onClick = onNext,
            modifier = Modifier.testTag("phone.next"),
            arrow = true,
        )
        }

        // The "why" link only sets showWhy; the sheet is composed at the end of the screen.
        Spacer(Modifier.height(10.dp))
        PhoneLink(
            text = stringResource(R.string.phone1_why),
            onClick = { showWhy = true },
            modifier = Modifier.align(Alignment.CenterHorizontally).testTag("phone.why"),
        )
        // Takes the remaining height so the password link sits at the bottom.
        Spacer(Modifier.weight(1f).heightIn(min = 16.dp))
        // The password link exists only when the caller passes onPassword, and the same nullable
        // callback decides whether the sheet shows its own password link.
        if (onPassword != null) {
            PhoneLink(
                text = stringResource(R.string.phone1_without_number),
                size = 13,
                onClick = onPassword,
                modifier = Modifier.align(Alignment.CenterHorizontally).testTag("phone.password"),
            )
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition. runCatching drops any
    // exception from requestFocus, so a failed focus request does not stop the screen.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }

    // The picker is in composition only while the flag is set. A pick first reports the country to
    // the caller, then closes the picker, then moves focus back to the number field.
    if (showCountry) {
        CountryPicker(
            selected = state.country,
            onPick = {
                onCountry(it)
                showCountry = false
                // Return focus to the number field.
                runCatching { requester.requestFocus() }
            },
            onDismiss = { showCountry = false },
        )
    }
    // A non-null onPassword is wrapped so the sheet is hidden before the password flow starts. A
    // null one stays null, and the sheet then leaves out its link.
    if (showWhy) {
        WhySheet(
            onDismiss = { showWhy = false },
            onPassword = onPassword?.let { e -> { showWhy = false; e() } },
        )
    }
}

/**
 * The country picker: a full-screen dialog with a search field and the list of countries.
 */
@Composable
private fun CountryPicker(
    selected: PhoneCountry,
    onPick: (PhoneCountry) -> Unit,
    onDismiss: () -> Unit,
) {
    // The picker reads its colors and locale on its own, so its names and order match the country
    // row on the number step.
    val colors = Falcon.colors
    val context = LocalContext.current
    val locale = remember(context) { AppLocale.locale(context) }
    // Local to the picker. The picker leaves composition when it closes, so the query is thrown
    // away and a reopened picker starts with an empty search.
    var query by rememberSaveable { mutableStateOf("") }

    // Sorted by localized name with the locale's collator.
    val sorted = remember(locale) {
        // The locale's Collator compares by language rules instead of raw character codes, so
        // accented names sort near their base letters rather than after Z.
        val collator = Collator.getInstance(locale)
        // name(locale) is called for both sides of every comparison. The sorted list is kept until
        // the locale changes.
        PhoneNumbers.countries.sortedWith { a, b -> collator.compare(a.name(locale), b.name(locale)) }
    }
    // Empty search => the current country pinned first; otherwise => match by name, dial, or ISO.
    val result = remember(query, sorted) {
        // The query is trimmed, loses one leading "+", and is lowercased with the locale. For
        // example " +4 " becomes "4", which keeps every country whose dial starts with 4, and "DE"
        // becomes "de", which matches an ISO code only exactly.
        val q = query.trim().removePrefix("+").lowercase(locale)
        if (q.isEmpty()) {
            // The selected country is put first and then filtered out of the rest, so it appears
            // only once. Duplicate iso keys would break the LazyColumn below, which needs unique
            // keys.
            listOf(selected) + sorted.filter { it != selected }
        } else {
            // A country is kept if its localized name contains the query, its dial starts with it,
            // or its ISO code equals it. A country that matches more than one test still appears
            // once, in collator order.
            sorted.filter { c ->
                c.name(locale).lowercase(locale).contains(q) ||
                    c.dial.startsWith(q) ||
                    c.iso.lowercase(Locale.ROOT) == q
            }
        }
    }

    val searchFocus = remember { FocusRequester() }

    // The dialog owns its insets: decorFitsSystemWindows = false hands the status bar, navigation
    // bar and keyboard space to the padding modifiers below.
    Dialog(
        onDismissRequest = onDismiss,
        // Full screen instead of the narrow, centered default dialog.
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Back closes the picker.
        BackHandler(true) { onDismiss() }
        // imePadding shrinks the column above the soft keyboard, so the last rows of the list can
        // still be scrolled into view while searching.
        Column(
            Modifier
                .fillMaxSize()
                .background(colors.surface)
                // Expose test tags as resource ids for UI tests.
                .semantics { testTagsAsResourceId = true }
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .testTag("phone.countries"),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.phone1_country),
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    style = FalconType.title3.copy(fontWeight = FontWeight.SemiBold),
                )
                // A 44dp box with 22dp corners (half its size) gives a round close target. It
                // calls onDismiss, the same as a back press or a tap outside the dialog.
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .clickable(onClick = onDismiss)
                        .testTag("phone.countries.close"),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = stringResource(R.string.a11y_close),
                        tint = colors.textSecondary,
                    )
                }
            }

            // The search bar is padded outside the clip for its margins and inside the clip for
            // its text inset.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.surfaceTertiary)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textTertiary)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) {
                    if (query.isEmpty()) {
                        Text(
                            stringResource(R.string.phone1_country_search),
                            color = colors.textTertiary,
                            style = FalconType.body,
                        )
                    }
                    // Each keystroke updates query, which recomputes result through its remember
                    // key.
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(searchFocus)
                            .testTag("phone.countries.search"),
                        textStyle = FalconType.body.copy(color = colors.textPrimary),
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
                        singleLine = true,
                        cursorBrush = SolidColor(colors.accent),
                    )
                }
            }

            // With no match the message is shown above the list, and the list then has no rows.
            if (result.isEmpty()) {
                Text(
                    stringResource(R.string.phone1_country_nothing),
                    modifier = Modifier.padding(24.dp),
                    color = colors.textSecondary,
                    style = FalconType.subheadline,
                )
            }
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                // Keying by iso keeps each row's identity while filtering adds and removes rows
                // around it.
                items(result, key = { it.iso }) { c ->
                    Surface(
                        color = Color.Transparent,
                        onClick = { onPick(c) },
                        modifier = Modifier.testTag("phone.countries.row"),
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(text = c.flag, fontSize = 20.sp)
                            Spacer(Modifier.width(12.dp))
                            Text(
                                text = c.name(locale),
                                modifier = Modifier.weight(1f),
                                color = colors.textPrimary,
                                style = FalconType.body,
                            )
                            Text(text = c.plusDial, color = colors.textSecondary, style = FalconType.body)
                            // The check mark goes on the row equal to the selected country, which
                            // is also the first row when the search is empty.
                            if (c == selected) {
                                // Marks the current country.
                                Spacer(Modifier.width(8.dp))
                                Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.accent)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Bottom sheet explaining why the phone number is asked for, with an optional password sign-in link.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhySheet(onDismiss: () -> Unit, onPassword: (() -> Unit)?) {
    val colors = Falcon.colors
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.surfaceSecondary,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
    ) {
        // verticalScroll lets the title, six bullets, link and button scroll when they do not fit
        // the screen.
        Column(
            Modifier
                .fillMaxWidth()
                // Expose test tags as resource ids for UI tests.
                .semantics { testTagsAsResourceId = true }
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 24.dp, end = 24.dp, top = 0.dp, bottom = 20.dp)
                .testTag("phone.why.sheet"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The sheet has fixed content; only the password link depends on its parameters.
            Text(
                stringResource(R.string.phone1_why_title),
                color = colors.textPrimary,
                style = FalconType.title3.copy(fontWeight = FontWeight.SemiBold),
            )
            // The six explanation lines are shown in a fixed order, each through BulletLine.
            BulletLine(stringResource(R.string.phone1_why_1))
            BulletLine(stringResource(R.string.phone1_why_2))
            BulletLine(stringResource(R.string.phone1_why_3))
            BulletLine(stringResource(R.string.phone1_why_4))
            BulletLine(stringResource(R.string.phone1_why_5))
            BulletLine(stringResource(R.string.phone1_why_6))
            // The link is shown only for a non-null callback. The number screen passes a callback
            // that already hides the sheet before it starts the password flow.
            if (onPassword != null) {
                PhoneLink(
                    text = stringResource(R.string.phone1_sign_in_password),
                    onClick = onPassword,
                    modifier = Modifier.align(Alignment.CenterHorizontally).testTag("phone.why.password"),
                )
            }
            // Positional arguments, in the same order as the named call on the number step: the
            // title, not busy, enabled, the dismiss action, the modifier, and no arrow.
            SubmitButton(
                stringResource(R.string.phone1_understood),
                false,
                true,
                onDismiss,
                Modifier.testTag("phone.why.close"),
                false,
            )
        }
    }
}
