package org.lorvavex.app.ui.auth

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex
import org.lorvavex.app.R
import org.lorvavex.app.data.AppConfig
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.auth.phone.PhoneBackButton
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.text

// Matches [label](https://…) markers in resource text.
private val LINK = Regex("""\[([^\]]+)]\((https://[^)\s]+)\)""")

/**
 * The only form state AuthScreen keeps itself is password visibility. Every other value comes from
 * vm.state, so each field shows what the view model last published, and each keystroke goes
 * through a setter before it appears. onBack and onPhone are optional: when one is null, the back
 * button or the phone sign-in link is left out.
 */
@Composable
fun AuthScreen(
    vm: AuthViewModel,
    onServerSettings: () -> Unit,
    onDone: () -> Unit,
    onBack: (() -> Unit)? = null,
    onPhone: (() -> Unit)? = null,
) {
    // collectAsState subscribes to the view model's state flow and recomposes the screen on each
    // new value; s is the snapshot that every branch below reads.
    val s by vm.state.collectAsState()
    val colors = Falcon.colors
    // Password visibility lives only in this composition, not in the view model. remember keeps it
    // across recompositions but not across activity recreation. Both password fields read this one
    // flag, so they reveal or mask together.
    var showPassword by remember { mutableStateOf(false) }

    // The outer Box paints the background and glow over the full screen, while the scrolling
    // Column inside takes the insets, so the glow reaches under the status bar. On a 400×800 px
    // box the gradient is centred at (200, 0) with a radius of 460 px, fading from 18% accent to
    // transparent.
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.surface)
            // Test tags are exposed as resource ids for UI automation.
            .semantics { testTagsAsResourceId = true }
            .testTag("auth.legacy")
            .drawBehind {
                // Soft accent glow at the top edge.
                drawRect(
                    Brush.radialGradient(
                        colors = listOf(colors.accent.copy(alpha = 0.18f), Color.Transparent),
                        center = Offset(size.width / 2f, 0f),
                        radius = size.minDimension * 1.15f,
                    ),
                )
            }
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                // Edge-to-edge: system bar insets are applied here so the logo
                // stays clear of the status bar. imePadding also lifts the form
                // above the keyboard.
                .systemBarsPadding()
                .imePadding()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With a back button, the top gap is the button row plus 4 dp. Without one, a 48 dp
            // spacer keeps the header off the top inset.
            if (onBack != null) {
                Box(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    PhoneBackButton(onBack, Modifier.align(Alignment.CenterStart))
                }
                Spacer(Modifier.height(4.dp))
            } else {
                Spacer(Modifier.height(48.dp))
            }

            Header()

            Spacer(Modifier.height(28.dp))

            // When the state asks for a code, the code step replaces the whole form, including the
            // mode switch, the phone link and the server line; cancelTwoFactor is passed in as its
            // back action.
            if (s.needsCode) {
                TwoFactorStep(
                    code = s.code,
                    busy = s.busy,
                    error = s.error,
                    onChange = vm::setCode,
                    onSubmit = { vm.submitCode(onDone) },
                    onBack = vm::cancelTwoFactor,
                )
            } else {
                // The switch only reports the picked mode to the view model. The registration-only
                // fields below appear or disappear when s.register comes back changed.
                ModeSwitch(register = s.register, onPick = vm::setRegister)

                Spacer(Modifier.height(24.dp))

                // The nickname hint shows only in registration mode; the placeholder is a literal
                // string, not a resource.
                Field(
                    title = stringResource(R.string.auth_nickname),
                    hint = if (s.register) stringResource(R.string.auth_nickname_hint) else null,
                ) {
                    Input(
                        value = s.username,
                        onChange = vm::setUsername,
                        placeholder = "username",
                        imeAction = ImeAction.Next,
                        modifier = Modifier.testTag("auth.username"),
                    )
                }

                // The display name field appears only when registering and capitalizes words;
                // unlike the username and password inputs, it has no test tag.
                if (s.register) {
                    Spacer(Modifier.height(16.dp))
                    Field(
                        title = stringResource(R.string.auth_display_name),
                        hint = null,
                    ) {
                        Input(
                            value = s.displayName,
                            onChange = vm::setDisplayName,
                            placeholder = stringResource(R.string.auth_display_name_hint),
                            imeAction = ImeAction.Next,
                            capitalize = true,
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))
                Field(
                    title = stringResource(R.string.auth_password),
                    hint = if (s.register) stringResource(R.string.auth_password_hint) else null,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the input the row width left after the 22 dp eye icon
                        // and its 8 dp gap. Go on the keyboard calls the same vm.submit(onDone) as
                        // the button.
                        Input(
                            value = s.password,
                            onChange = vm::setPassword,
                            placeholder = stringResource(R.string.auth_password_placeholder),
                            imeAction = ImeAction.Go,
                            password = !showPassword,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("auth.password"),
                            onGo = { vm.submit(onDone) },
                        )
                        Spacer(Modifier.width(8.dp))
                        // Tapping the icon flips showPassword. Since password = !showPassword on
                        // both this input and the repeat input, their masking and keyboard type
                        // switch together.
                        Icon(
                            imageVector = if (showPassword) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = if (showPassword) stringResource(R.string.auth_hide_password) else stringResource(R.string.auth_show_password),
                            tint = colors.textTertiary,
                            modifier = Modifier
                                .size(22.dp)
                                .clickable { showPassword = !showPassword },
                        )
                    }
                }

                // The repeat field exists only in registration mode and feeds passwordRepeat,
                // which the state compares against password.
                if (s.register) {
                    Spacer(Modifier.height(16.dp))
                    Field(title = stringResource(R.string.password_repeat), hint = null) {
                        Input(
                            value = s.passwordRepeat,
                            onChange = vm::setPasswordRepeat,
                            placeholder = stringResource(R.string.auth_password_placeholder),
                            imeAction = ImeAction.Go,
                            password = !showPassword,
                            onGo = { vm.submit(onDone) },
                        )
                    }
                    // The mismatch warning waits until something is typed in the repeat field. An
                    // empty repeat field shows no warning, even when passwordsMatch is false.
                    if (s.passwordRepeat.isNotEmpty() && !s.passwordsMatch) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.password_mismatch),
                            color = colors.dangerText,
                            fontSize = 13.sp,
                        )
                    }
                }

                // Failures from the view model show in a tinted box under the fields, with the
                // message resolved by failure.text().
                s.error?.let { failure ->
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = failure.text(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.danger.copy(alpha = 0.12f))
                            .padding(12.dp),
                        color = colors.dangerText,
                        fontSize = 14.sp,
                    )
                }

                // The terms checkbox is shown only when registering.
                if (s.register) {
                    Spacer(Modifier.height(20.dp))
                    TermsAgreement(accepted = s.acceptedTerms, onChange = vm::setAcceptedTerms)
                }

                Spacer(Modifier.height(24.dp))

                // The button is tappable only when username and password are non-empty and the
                // state reports both passwordsMatch and termsOk. How those two flags behave in
                // sign-in mode is decided by the state, not here. While s.busy is set,
                // SubmitButton shows a spinner and ignores taps.
                SubmitButton(
                    title = stringResource(if (s.register) R.string.auth_create_account else R.string.auth_sign_in),
                    busy = s.busy,
                    enabled = s.username.isNotEmpty() && s.password.isNotEmpty() && s.passwordsMatch && s.termsOk,
                    onClick = { vm.submit(onDone) },
                    modifier = Modifier.testTag("auth.submit"),
                )

                // The phone sign-in link is rendered only when the caller supplies onPhone, and
                // tapping it just calls that callback.
                if (onPhone != null) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = stringResource(R.string.phone1_sign_in_phone),
                        modifier = Modifier
                            .clickable(onClick = onPhone)
                            .padding(6.dp)
                            .testTag("auth.phone"),
                        color = colors.accentLight,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                Spacer(Modifier.height(28.dp))
                // The server line formats AppConfig.serverUrl into the auth_server string and
                // opens server settings when tapped.
                Text(
                    text = stringResource(R.string.auth_server, AppConfig.serverUrl),
                    modifier = Modifier.clickable(onClick = onServerSettings),
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

/**
 * TermsAgreement is a controlled checkbox. It shows accepted as given and reports the flipped
 * value through onChange, so the box changes only once the caller feeds the new value back.
 */
@Composable
fun TermsAgreement(accepted: Boolean, onChange: (Boolean) -> Unit) {
    val colors = Falcon.colors
    val raw = stringResource(R.string.auth_terms_text)
    // The resource text is run through linkified on each recomposition, and link spans are tinted
    // with accentLight.
    val text = linkified(raw, TextLinkStyles(SpanStyle(color = colors.accentLight)))
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("auth.acceptTerms"),
        verticalAlignment = Alignment.Top,
    ) {
        // The checkbox alone is below the min touch target — clicking the
        // text toggles as well, links inside the text still open in the browser.
        val a11yTerms = stringResource(R.string.auth_terms_a11y)
        // The icon has no contentDescription of its own; the a11yTerms description set through
        // semantics names it. toggleable exposes the checked state and the Checkbox role to
        // accessibility services.
        Icon(
            imageVector = if (accepted) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
            contentDescription = null,
            tint = if (accepted) colors.accent else colors.textTertiary,
            modifier = Modifier
                .size(24.dp)
                // toggleable: simultaneously "pressable" (a11y) + checkbox role.
                .toggleable(value = accepted, role = Role.Checkbox, onValueChange = onChange)
                .semantics { contentDescription = a11yTerms },
        )
        Spacer(Modifier.width(10.dp))
        // A remembered interaction source with indication = null lets a tap on the paragraph
        // toggle the box without a ripple over the whole text.
        val ia = remember { MutableInteractionSource() }
        Text(
            text = text,
            color = colors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier
                .weight(1f)
                .clickable(interactionSource = ia, indication = null) { onChange(!accepted) },
        )
    }
}

// Custom linkify: turns each [label](url) marker into a real link that
// opens the system browser (LinkAnnotation.Url default handler).
fun linkified(raw: String, styles: TextLinkStyles? = null): AnnotatedString = buildAnnotatedString {
    // pos marks the first character of raw not yet appended. For each match, the gap before it is
    // copied as plain text, then the label is added as a Url link, then pos moves past the closing
    // parenthesis. For example, if one marker spans indices 6 to 40, indices 0–5 go out as plain
    // text, the label becomes the link, pos becomes 41, and the rest is appended after the loop.
    var pos = 0
    for (m in LINK.findAll(raw)) {
        append(raw.substring(pos, m.range.first))
        // groupValues[2] is the URL and groupValues[1] the label without brackets. The styles
        // passed in style the link.
        withLink(LinkAnnotation.Url(m.groupValues[2], styles)) {
            append(m.groupValues[1])
        }
        // range.last is inclusive, so +1 points just past the closing parenthesis.
        pos = m.range.last + 1
    }
    // The tail after the last match is appended here. For a string with no markers, this appends
    // all of raw, with no links.
    append(raw.substring(pos))
}

/**
 * TwoFactorStep emits its children straight into the caller's layout without a container of its
 * own, so in AuthScreen they stack inside the centred Column. It holds no state: the code, busy
 * flag, error and callbacks all come from parameters.
 */
@Composable
fun TwoFactorStep(
    code: String,
    busy: Boolean,
    error: Failure?,
    onChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = Falcon.colors
    Text(
        text = stringResource(R.string.auth_two_factor_title),
        color = colors.textPrimary,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        text = stringResource(R.string.auth_two_factor_text),
        color = colors.textSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(24.dp))
    Field(title = stringResource(R.string.auth_code), hint = null) {
        // The code input uses the default text keyboard. The "000000" placeholder is only a hint;
        // nothing here limits length or restricts input to digits.
        Input(
            value = code, onChange = onChange,
            placeholder = "000000", imeAction = ImeAction.Go, onGo = onSubmit,
        )
    }
    error?.let {
        Spacer(Modifier.height(16.dp))
        Text(
            text = it.text(),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(colors.danger.copy(alpha = 0.12f)).padding(12.dp),
            color = colors.dangerText, fontSize = 14.sp,
        )
    }
    Spacer(Modifier.height(24.dp))
    // Confirm is enabled once the code has any non-whitespace character, and busy turns it into
    // the spinner.
    SubmitButton(
        title = stringResource(R.string.auth_confirm), busy = busy, enabled = code.isNotBlank(),
        onClick = onSubmit,
    )
    Spacer(Modifier.height(16.dp))
    // This text link calls onBack, which AuthScreen wires to cancelTwoFactor, leaving the code
    // step.
    Text(
        text = stringResource(R.string.auth_other_account),
        color = colors.accentLight, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.clickable(onClick = onBack),
    )
    Spacer(Modifier.height(32.dp))
}

/**
 * Header stacks the logo, the gradient brand name, the wordmark and the tagline, all centred, and
 * takes no parameters.
 */
@Composable
fun Header() {
    val colors = Falcon.colors
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The 22 dp shadow uses the accent color for both ambient and spot light, which gives the
        // logo a colored glow with the same 22 dp rounded corners as its clip.
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier
                .size(92.dp)
                .shadow(22.dp, RoundedCornerShape(22.dp), ambientColor = colors.accent, spotColor = colors.accent)
                .clip(RoundedCornerShape(22.dp)),
        )
        Spacer(Modifier.height(12.dp))
        // The brush in TextStyle paints the letters with accentGradient instead of a flat color.
        Text(
            text = stringResource(R.string.brand_name_caps),
            style = TextStyle(brush = colors.accentGradient, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp),
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.auth_wordmark),
            color = colors.accentLight.copy(alpha = 0.75f),
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 7.sp,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            text = stringResource(R.string.auth_tagline),
            color = colors.textSecondary,
            fontSize = 13.sp,
        )
    }
}

/**
 * ModeSwitch puts two equal-weight segments in a rounded track, and the active one follows
 * register. Each tap reports a fixed value (false for sign-in, true for register) rather than
 * toggling, so tapping the active tab again calls onPick with the current mode.
 */
@Composable
private fun ModeSwitch(register: Boolean, onPick: (Boolean) -> Unit) {
    val colors = Falcon.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surfaceTertiary)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Segment(
            title = stringResource(R.string.auth_tab_sign_in),
            icon = Icons.AutoMirrored.Filled.Login,
            active = !register,
            modifier = Modifier.weight(1f),
            onClick = { onPick(false) },
        )
        Segment(
            title = stringResource(R.string.auth_tab_register),
            icon = Icons.Filled.PersonAdd,
            active = register,
            modifier = Modifier.weight(1f),
            onClick = { onPick(true) },
        )
    }
}

/**
 * In Segment, clickable comes after the clip, so the press ripple stays inside the rounded shape.
 * The 11 dp vertical padding comes after clickable, so it counts as part of the tap area.
 */
@Composable
private fun Segment(
    title: String,
    icon: ImageVector,
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = Falcon.colors
    // The active tab is marked by the accent gradient; clipping the Row
    // rounds the gradient corners.
    Row(
        modifier
            .clip(RoundedCornerShape(13.dp))
            .then(if (active) Modifier.background(colors.accentGradient) else Modifier)
            .clickable(onClick = onClick)
            .padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and label use onAccent on the accent gradient.
        val tone = if (active) colors.onAccent else colors.textSecondary
        // The icon has no description because the label beside it carries the meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = tone)
        Spacer(Modifier.width(6.dp))
        Text(
            text = title,
            color = if (active) colors.onAccent else colors.textSecondary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Field puts a title row with an optional hint above a content slot. The slot sits in a rounded,
 * bordered box with a 5% white fill and 16×14 dp inner padding. A null hint leaves out both the
 * hint text and its 6 dp gap.
 */
@Composable
fun Field(
    title: String,
    hint: String? = null,
    content: @Composable () -> Unit,
) {
    val colors = Falcon.colors
    Column(horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title,
                color = colors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            if (hint != null) {
                Spacer(Modifier.width(6.dp))
                Text(text = hint, color = colors.textTertiary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(7.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.05f))
                .border(1.dp, colors.borderLight, RoundedCornerShape(14.dp))
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            content()
        }
    }
}

/**
 * Input draws the placeholder as a separate Text under the field in the same Box, only while value
 * is empty. It disappears with the first character and never becomes part of the value.
 */
@Composable
fun Input(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    imeAction: ImeAction,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    capitalize: Boolean = false,
    onGo: (() -> Unit)? = null,
    keyboardType: KeyboardType? = null,
) {
    val colors = Falcon.colors
    Box(modifier) {
        if (value.isEmpty()) {
            Text(text = placeholder, color = colors.textTertiary, fontSize = 16.sp)
        }
        // An explicit keyboardType overrides password; otherwise password chooses the password
        // keyboard. Only the Go action is bound, and a null onGo makes Go do nothing.
        // PasswordVisualTransformation masks only what is drawn; onChange still receives the plain
        // text.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = colors.textPrimary, fontSize = 16.sp),
            cursorBrush = SolidColor(colors.accent),
            keyboardOptions = KeyboardOptions(
                capitalization = if (capitalize) KeyboardCapitalization.Words else KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = keyboardType ?: if (password) KeyboardType.Password else KeyboardType.Text,
                imeAction = imeAction,
            ),
            keyboardActions = KeyboardActions(onGo = { onGo?.invoke() }),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * In SubmitButton, enabled and busy gate clicks separately: enabled also controls the 55% dimming,
 * while busy swaps the content and blocks clicks without dimming.
 */
@Composable
fun SubmitButton(
    title: String,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    arrow: Boolean = true,
    flatWhenDisabled: Boolean = false,
) {
    val colors = Falcon.colors
    // While busy the button is a spinner and ignores clicks; it is dimmed
    // when disabled and, with flatWhenDisabled, also loses its glow.
    Row(
        modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.55f)
            .then(
                if (enabled || !flatWhenDisabled) {
                    // The glow is kept when enabled, and also when disabled unless
                    // flatWhenDisabled is set. For example, enabled = false with flatWhenDisabled
                    // = true gives a button at 55% alpha with no shadow.
                    Modifier.shadow(16.dp, RoundedCornerShape(16.dp), ambientColor = colors.accent, spotColor = colors.accent)
                } else {
                    Modifier
                }
            )
            .clip(RoundedCornerShape(16.dp))
            .background(colors.accentGradient)
            .clickable(enabled = enabled && !busy, onClick = onClick)
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While busy, a 22 dp spinner in onAccent replaces both the label and the arrow.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = colors.onAccent,
                strokeWidth = 2.dp,
            )
        } else {
            // On the accent gradient the button label uses the onAccent token.
            Text(title, color = colors.onAccent, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The trailing arrow is optional; passing arrow = false leaves only the centred label.
            if (arrow) {
                Spacer(Modifier.width(8.dp))
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    tint = colors.onAccent,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
