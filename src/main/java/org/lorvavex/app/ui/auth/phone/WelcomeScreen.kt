/*
 * Draws the welcome screen on a fixed black surface using the dark palette, whatever the app
 * theme. Taps are passed up through the callbacks for start, password sign-in, QR sign-in and
 * language. While the screen is in composition it keeps the system-bar icons light. When it
 * leaves, it sets them back to match the theme, which is read before the dark palette is pinned.
 * The logo fades, scales and rises in once, unless animations are disabled.
 */
package org.lorvavex.app.ui.auth.phone

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsControllerCompat
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconDarkColors
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.LocalFalconColors
import org.lorvavex.app.design.animationsDisabled
import org.lorvavex.app.ui.auth.SubmitButton
import org.lorvavex.app.ui.common.LogoMark

/**
 * The welcome screen. Pure black, the [LogoMark] fading in inside a faint accent glow, the caps
 * brand over the accent gradient, three promise rows, the start button, the password and QR
 * sign-in links and a language switch.
 *
 * The surface is always pitch black with light status-bar icons, whatever the theme; only the
 * accent colors come from the dark palette. The bars are re-colored for the screen's lifetime and
 * set back to match the theme on exit.
 */
@Composable
fun WelcomeScreen(
    language: String,
    onStart: () -> Unit,
    onPassword: () -> Unit,
    onQr: () -> Unit,
    onLanguage: (String) -> Unit,
) {
    // Read before the provider below overrides the palette, so this is the real theme's darkness,
    // which is needed to restore the bars on exit.
    val dark = Falcon.colors.isDark
    // Pin the dark palette for this screen: it paints on black in both themes.
    CompositionLocalProvider(LocalFalconColors provides FalconDarkColors) {
        // Receives the outer theme flag, not the pinned dark palette's, so the restore in
        // onDispose matches what the rest of the app shows.
        LightBarIconsOverBlack(dark)
        // Inside the provider, so this is always the dark palette.
        val c = Falcon.colors
        val reduced = animationsDisabled()
        // Starts at 1 when animations are disabled, so the logo is fully visible with no motion.
        // The remembered value is not reset if the setting changes later.
        val appear = remember { Animatable(if (reduced) 1f else 0f) }
        // Keyed on the reduced flag, so the effect restarts if that flag changes. Otherwise it
        // runs once: a 700 ms ease from 0 to 1.
        LaunchedEffect(reduced) {
            if (!reduced) appear.animateTo(1f, tween(700, easing = FastOutSlowInEasing))
        }
        Box(
            Modifier.fillMaxSize().background(Color.Black).drawBehind {
                // The glow is centred horizontally at 26% of the height, with a radius of 0.85 of
                // the shorter side. For example, a 400×800 box gives the centre (200, 208) and a
                // radius of 340.
                drawRect(
                    Brush.radialGradient(
                        listOf(c.accent.copy(alpha = 0.20f), Color.Transparent),
                        center = Offset(size.width / 2f, size.height * 0.26f),
                        radius = size.minDimension * 0.85f,
                    ),
                )
            }.testTag("welcome.screen"),
            contentAlignment = Alignment.TopStart,
        ) {
            // A scrolling column floored at the viewport height: short devices get a scrollable
            // screen, tall ones get the same composition with the spacers breathing.
            BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding()) {
                // The minimum height is applied after verticalScroll, so the content is at least
                // one viewport tall. The weighted spacers then share any leftover space, and once
                // the content is taller than that, the column just scrolls.
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = maxHeight)
                        .padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Leftover height is split 0.6 to 1 with the spacer above the button. For
                    // example, 160 dp of slack gives 60 dp here and 100 dp there. The 20 dp floor
                    // keeps a gap even with no slack.
                    Spacer(Modifier.weight(0.6f).heightIn(min = 20.dp))
                    LogoMark(
                        112.dp,
                        Modifier
                            .graphicsLayer {
                                alpha = appear.value
                                // Scale runs from 0.82 to 1 and the offset from 24 dp below to 0.
                                // At appear = 0.5 the logo is at 0.91 scale, half transparent and
                                // 12 dp low.
                                val s = 0.82f + 0.18f * appear.value
                                scaleX = s
                                scaleY = s
                                translationY = (1f - appear.value) * 24.dp.toPx()
                            }.testTag("welcome.falcon"),
                    )
                    Spacer(Modifier.height(20.dp))
                    // Painted with the accent gradient brush instead of a flat color. The
                    // semantics modifier gives screen readers a fixed description for this caps
                    // text.
                    Text(
                        stringResource(R.string.brand_name_caps),
                        style = TextStyle(
                            brush = c.accentGradient,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 4.sp,
                            textAlign = TextAlign.Center,
                        ),
                        modifier = Modifier.semantics { contentDescription = "Falcon Black" },
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.auth_tagline),
                        style = FalconType.callout,
                        color = c.textSecondary,
                        textAlign = TextAlign.Center,
                    )
                    // Fixed 32 dp gap before the promise rows. Only the two weighted spacers
                    // stretch.
                    Spacer(Modifier.height(32.dp))
                    // The three promise rows.
                    Column(
                        Modifier.widthIn(max = 420.dp).fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The rows share a 420 dp maximum width with the button, so on wide
                        // screens the text lines up with it instead of running edge to edge.
                        Promise(Icons.Outlined.Block, stringResource(R.string.phone1_welcome_line_ads))
                        Promise(Icons.Outlined.Call, stringResource(R.string.phone1_welcome_line_calls))
                        Promise(Icons.Outlined.Timer, stringResource(R.string.phone1_welcome_line_temp))
                    }
                    Spacer(Modifier.weight(1f).heightIn(min = 28.dp))
                    // Passed busy = false and enabled = true, so the start button is always
                    // tappable here. The click goes straight to onStart.
                    SubmitButton(
                        stringResource(R.string.phone1_start),
                        busy = false,
                        enabled = true,
                        onClick = onStart,
                        modifier = Modifier.widthIn(max = 420.dp).testTag("welcome.start"),
                        false,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The password and QR links sit directly under the button. Each forwards to
                    // its own callback.
                    PhoneLink(
                        stringResource(R.string.phone1_sign_in_password),
                        onPassword,
                        Modifier.testTag("welcome.password"),
                    )
                    PhoneLink(
                        stringResource(R.string.phone1_sign_in_qr),
                        onQr,
                        Modifier.testTag("welcome.qr"),
                    )
                    Spacer(Modifier.height(14.dp))
                    // Receives the current language tag. A pick is passed up unchanged, and the
                    // highlight only moves when the caller supplies a new tag.
                    LanguageSwitch(language, onLanguage)
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}

/**
 * Flip the status- and navigation-bar icons light while the black full-bleed welcome is up, so
 * they stay visible on the permanent black surface. On exit the icons are set back to match the
 * theme. Preview leaves the window untouched.
 */
@Composable
private fun LightBarIconsOverBlack(themeDark: Boolean) {
    val view = LocalView.current
    // In preview the function returns before any effect, so the host window is never touched.
    if (view.isInEditMode) return
    // Holds the latest theme flag, so the onDispose below restores against the theme at exit
    // rather than the one at first composition.
    val restore = rememberUpdatedState(themeDark)
    // Runs after every successful composition, re-asserting light icons. Passing false means the
    // bars are treated as dark, so their icons draw light.
    SideEffect {
        insetsController(view)?.run {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }
    // Keyed on the view, so the restore runs when the screen leaves composition or the view
    // changes.
    DisposableEffect(view) {
        onDispose {
            insetsController(view)?.run {
                // A dark theme gives false (light icons); a light theme gives true (dark icons).
                isAppearanceLightStatusBars = !restore.value
                isAppearanceLightNavigationBars = !restore.value
            }
        }
    }
}

private fun insetsController(view: View): WindowInsetsControllerCompat? {
    // Climbs the ContextWrapper chain until it reaches an Activity or a context that is not a
    // wrapper. Returns null when no Activity is found, and the callers then skip their changes.
    var context = view.context
    while (context is ContextWrapper && context !is Activity) context = context.baseContext
    val window = (context as? Activity)?.window ?: return null
    return WindowInsetsControllerCompat(window, window.decorView)
}

/** One promise row: a tinted circular glyph + the claim in primary ink. */
@Composable
private fun Promise(icon: ImageVector, text: String) {
    val c = Falcon.colors
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A 34 dp tinted circle holding an 18 dp glyph. The icon has no content description
        // because the text beside it carries the meaning.
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(c.accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, Modifier.size(18.dp), tint = c.accentLight)
        }
        Spacer(Modifier.width(14.dp))
        // The weight takes the remaining row width, so long claims wrap inside it instead of
        // pushing the row wider.
        Text(text, style = FalconType.subheadline, color = c.textPrimary, modifier = Modifier.weight(1f))
    }
}

/** The tiny in-place language toggle: three calm text options, the current one bold in the accent. */
@Composable
private fun LanguageSwitch(current: String, onPick: (String) -> Unit) {
    val c = Falcon.colors
    Row(
        Modifier.testTag("welcome.language"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each pair is a language tag and its visible label. A separator dot comes before every
        // option except the first.
        listOf("ru" to "RU", "en" to "EN", "uk" to "UK").forEachIndexed { i, (tag, label) ->
            if (i > 0) Text(" · ", style = FalconType.footnote, color = c.textTertiary)
            // Exact string match against the current tag. If the tag matches none of the three, no
            // option is highlighted.
            val active = tag == current
            // In the modifier chain, clip comes before clickable so the ripple is rounded. Padding
            // comes after clickable, adding 8 dp on each side to the touch area. Tab semantics
            // with the selected flag let accessibility services report which option is chosen.
            Text(
                label,
                style = FalconType.footnote.copy(
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                ),
                color = if (active) c.accentLight else c.textSecondary,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { onPick(tag) }
                    .semantics {
                        role = Role.Tab
                        selected = active
                    }
                    .padding(horizontal = 8.dp, vertical = 8.dp)
                    .testTag("welcome.lang.$tag"),
            )
        }
    }
}
