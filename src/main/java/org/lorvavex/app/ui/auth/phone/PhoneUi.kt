/*
 * Shared composables and error wording for the phone sign-in screens. StepScaffold draws the
 * frame, with an optional back circle and a scrolling column, and the other composables are placed
 * inside that column. Each composable reads the same Falcon.colors theme and keeps no state of its
 * own. A failed request turns into a sentence along one path: PhoneProblem.text reads the current
 * Context and passes it to describe. describe picks a string resource, and for "session_new" it
 * formats the limit through limitDate.
 */
package org.lorvavex.app.ui.auth.phone

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.ServerText

/**
 * Shared building blocks of the phone auth steps.
 *
 * - [StepScaffold], [StepTitle], [PhoneLink], [PhoneErrorBanner], [BulletLine] and
 *   [PhoneBackButton] are pure layout/styling;
 * - [PhoneProblem.text] turns a failed phone request into user-facing wording.
 */

@Composable
fun PhoneBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A fixed 44dp circle keeps the touch target stable. clip comes before background and
    // clickable so the fill and the ripple both follow the circle, and the "phone.back" tag lets
    // tests find it.
    val colors = Falcon.colors
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(colors.surfaceTertiary.copy(alpha = 0.7f))
            .clickable(onClick = onClick)
            .testTag("phone.back"),
        contentAlignment = Alignment.Center,
    ) {
        // The 20dp arrow is auto-mirrored, so it points the other way in right-to-left layouts,
        // and its content description comes from a string resource so screen readers announce it.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.a11y_back),
            modifier = Modifier.size(20.dp),
            tint = colors.textPrimary,
        )
    }
}

/** The standard auth screen frame: glow background, an optional back circle in a header row and
 *  a vertically scrolling content column. */
@Composable
fun StepScaffold(
    onBack: (() -> Unit)?,
    tag: String,
    modifier: Modifier = Modifier,
    content: @Composable() (ColumnScope.() -> Unit),
) {
    // The tag given by the caller goes on the outer box. testTagsAsResourceId exposes every tag
    // below it as a resource id for UI tests.
    val colors = Falcon.colors
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.surface)
            .drawBehind {
                // Soft accent glow from the top center.
                val glow = Brush.radialGradient(
                    colors = listOf(colors.accent.copy(alpha = 0.14f), Color.Transparent),
                    center = Offset(size.width / 2f, 0f),
                    radius = size.minDimension * 1.1f,
                )
                // The rect covers the whole box, and the gradient is centred on the top edge. For
                // a 400x800 box the centre is (200, 0) and the radius is 400 × 1.1 = 440, so the
                // glow fades out about halfway down.
                drawRect(brush = glow)
            }
            .semantics { testTagsAsResourceId = true }
            .testTag(tag),
    ) {
        // systemBarsPadding and imePadding keep the header and content clear of the status bar,
        // the navigation bar and the open keyboard.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding(),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The 44dp header row is always laid out, even without a back button, so the content
            // starts at the same height on every step.
            Box(
                modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 8.dp, end = 24.dp).height(44.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Passing null for onBack hides the button but keeps the empty header height.
                if (onBack != null) {
                    PhoneBackButton(
                        onClick = onBack,
                        modifier = Modifier.align(Alignment.CenterStart),
                    )
                }
            }

            // The content scrolls as one unit on overflow, but fills at least the remaining height.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // maxHeight is read from BoxWithConstraints before verticalScroll removes the
                // height bound. heightIn(min = maxHeight) then keeps the column at least as tall
                // as the visible area while still letting it grow and scroll.
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = maxHeight)
                        .padding(horizontal = 24.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The fixed spacers give the same top and bottom gap around every step's
                    // content.
                    Spacer(Modifier.height(12.dp))
                    content()
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/** Title + (optional) wrapping subtitle above an input block. */
@Composable
fun StepTitle(title: String, text: String?, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = colors.textPrimary,
            style = FalconType.title1.copy(fontWeight = FontWeight.Bold),
        )
        // Only null skips the subtitle. An empty string still adds the 8dp gap and an empty Text.
        if (text != null) {
            Spacer(Modifier.height(8.dp))
            Text(text = text, color = colors.textSecondary, style = FalconType.subheadline)
        }
    }
}

/** The action links under the inputs. [enabled]=false renders the text in the tertiary color
 *  and disables the click. */
@Composable
fun PhoneLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: Int = 14,
    align: TextAlign = TextAlign.Center,
) {
    val colors = Falcon.colors
    // size is taken as sp, so the link scales with the user's font setting. The default is 14.
    val style = TextStyle(fontSize = size.sp, fontWeight = FontWeight.Medium, textAlign = align)
    // clip comes before clickable so the ripple has rounded corners. padding comes after
    // clickable, so the padded area is clickable too. When disabled, the Button role is still set
    // but clicks are ignored.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { role = Role.Button }
            .padding(horizontal = 6.dp, vertical = 8.dp),
        color = if (enabled) colors.accentLight else colors.textTertiary,
        style = style,
    )
}

/** Inline red error card. */
@Composable
fun PhoneErrorBanner(text: String, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    val style = TextStyle(fontSize = 14.sp)
    // padding comes after background, so the tinted card covers the 12dp inset around the text.
    // The "phone.error" tag lets tests check that an error is shown.
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.danger.copy(alpha = 0.12f))
            .padding(12.dp)
            .testTag("phone.error"),
        color = colors.dangerText,
        style = style,
    )
}

/** A short "•  rule" line. */
@Composable
fun BulletLine(text: String, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 8dp top padding lines the 5dp dot up with the first text line. Alignment.Top keeps
        // the dot there when the text wraps.
        Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .size(5.dp)
                .clip(CircleShape)
                .background(colors.accent),
        )
        // weight(1f) gives the text the width left after the dot and the 10dp gap, so long rules
        // wrap instead of pushing off screen.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = FalconType.subheadline,
        )
    }
}

/** User-facing wording of a phone-auth problem, resolved with the current context. */
@Composable
internal fun PhoneProblem.text(): String {
    // The Context is read during composition, so the wording follows the current configuration,
    // for example a change of locale.
    val context = LocalContext.current
    return describe(context)
}

/**
 * Maps a problem to its wording: offline first, then the known server codes, then the
 * translated server text, then the generic network sentence.
 */
internal fun PhoneProblem.describe(context: Context): String {
    // Being offline wins over any server code, so a failure without a connection always shows the
    // no-connection sentence.
    if (offline) return context.getString(R.string.no_connection)

    // Each known code maps to a resource id. A few branches return a formatted sentence directly,
    // and unknown codes give null so the later fallbacks apply.
    val code: Int? = when (this.code) {
        "phone_invalid" -> R.string.phone1_err_phone_invalid
        "phone_same" -> R.string.phone1_err_phone_same
        "confirm_required" -> R.string.phone1_err_confirm_required
        "code_invalid" -> if (attemptsLeft != null) {
            // With a count of remaining attempts, the number is put into the sentence. For
            // attemptsLeft = 2 the result uses the "left" wording with 2, and without a count the
            // plain wording is used.
            return context.getString(R.string.phone1_err_code_invalid_left, attemptsLeft)
        } else {
            R.string.phone1_err_code_invalid
        }
        "code_expired" -> R.string.phone1_err_code_expired
        "too_many" -> R.string.phone1_err_too_many
        "too_early" -> R.string.phone1_err_too_early
        "phone_taken" -> R.string.phone1_err_phone_taken
        "unavailable" -> R.string.phone1_err_unavailable
        "sms_failed" -> R.string.phone1_err_sms_failed
        "name_taken" -> R.string.phone1_err_name_taken
        "app_unavailable" -> R.string.phone1_err_app_unavailable
        "terms_required" -> R.string.phone1_err_terms_required
        "ticket_invalid" -> R.string.phone1_err_ticket_invalid
        "voice_unavailable" -> R.string.phone1_err_voice_unavailable
        "session_new" -> limitedUntil?.let { limitDate(context, it) }?.let {
            // A formatted limit date returns the limited-footer sentence. If limitedUntil is null
            // or limitDate gives null, the branch yields null and the server-text or generic
            // fallback is used instead.
            return context.getString(R.string.limited_footer, it)
        }
        "username_invalid" -> R.string.phone1_err_username_invalid
        "name_required" -> R.string.phone1_err_name_required
        "temp_session" -> R.string.phone1_err_temp_session
        "password_set" -> R.string.phone1_err_password_set
        "password_invalid" -> R.string.phone1_err_password_invalid
        "password_required" -> R.string.phone1_err_password_required
        "too_many_attempts" -> R.string.phone1_err_too_many_attempts
        "confirm_invalid" -> if (attemptsLeft != null) {
            // "confirm_invalid" uses the same two resources as "code_invalid", with the same
            // attempts-left rule.
            return context.getString(R.string.phone1_err_code_invalid_left, attemptsLeft)
        } else {
            R.string.phone1_err_code_invalid
        }
        "no_phone" -> R.string.phone1_err_no_phone
        "name_invalid" -> R.string.phone1_err_name_invalid
        "sms_limit" -> R.string.phone1_err_sms_limit
        "code_attempts" -> R.string.phone1_err_code_attempts
        "sms_country" -> R.string.phone1_err_sms_country
        "sms_unavailable" -> R.string.phone1_err_sms_unavailable
        "sms_not_mobile" -> R.string.phone1_err_sms_not_mobile
        else -> null
    }
    // Only mapped codes reach this point with a resource id. The direct-return branches have
    // already left the function.
    if (code != null) return context.getString(code)
    // Unknown code: the translated server text, then the generic sentence.
    serverText?.let { ServerText.translate(context, it)?.let { text -> return text } }
    // This generic network sentence is the last fallback, so describe always returns some wording.
    return context.getString(R.string.auth_error_network)
}

/** Parses the ISO-8601 instant and formats it; null on a malformed instant. */
fun limitDate(context: Context, iso: String): String? =
    runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()?.let { limitDate(context, it) }

/**
 * The date and time are formatted in the device's locale and time zone, with the year left out and
 * the month abbreviated. The String overload calls this after parsing, and it returns null instead
 * of throwing when Instant.parse fails.
 */
fun limitDate(context: Context, millis: Long): String = DateUtils.formatDateTime(
    context,
    millis,
    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_NO_YEAR or
        DateUtils.FORMAT_ABBREV_MONTH,
)
