/*
 * Draws the strips that sit above a chat's message list or take the place of its input bar: a call
 * banner, read-only and blocked notices, a dismissible notice card, and the action row shown while
 * messages are selected. Each public composable reads the Falcon theme colors once at its top.
 * None of them holds state of its own: taps are passed back only through the callbacks the caller
 * supplies. The selection row derives one enabled flag from the selected count and passes it down
 * to the private per-action button, which does both the dimming and the click gating.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon

/**
 * Bandeau « Appel en cours ». [participants] est le nombre de participants
 * affiche sous le titre ; un tap sur le bandeau appelle [onJoin].
 */
@Composable
fun OngoingCallBar(
    participants: Int,
    onJoin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    Column(modifier.fillMaxWidth()) {
        // The order of the modifiers matters here. The tinted background comes first, then
        // clickable, then padding, so the whole padded banner is both tinted and tappable. Moving
        // padding before clickable would leave a dead margin around the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.online.copy(alpha = 0.12f))
                .clickable(onClick = onJoin)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 30dp circle filled with the online color, with a 14dp white phone glyph centred in
            // it. The glyph has a null content description, so it is treated as decoration and the
            // title text carries the meaning.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(colors.online),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Call,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.White,
                )
            }
            // weight(1f) makes this text column take all the width that the avatar and the Join
            // pill leave free. That pushes the pill to the end edge even when the texts are short.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.chat_call_ongoing),
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                )
                // participants is passed as the format argument of the resource string. For
                // example, 3 is substituted into that string's placeholder.
                Text(
                    stringResource(R.string.chat_call_participants, participants),
                    modifier = Modifier.padding(top = 1.dp),
                    color = colors.textTertiary,
                    style = TextStyle(fontSize = 12.sp),
                )
            }
            // The Join pill is a plain Text with no click handler of its own. A tap on it lands on
            // the Row's clickable and calls onJoin, like a tap anywhere else on the banner.
            Text(
                stringResource(R.string.chat_call_join),
                modifier = Modifier
                    .clip(CircleShape)
                    .background(colors.online)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                color = Color.White,
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        // A 0.5dp divider in the border color closes the banner off from the content below it,
        // inside the same full-width Column.
        HorizontalDivider(thickness = 0.5.dp, color = colors.border)
    }
}

/**
 * Barre remplacant la barre de saisie pour les chats en lecture seule.
 * [isChannel] choisit le libelle (canal vs groupe).
 */
@Composable
fun ReadOnlyBar(isChannel: Boolean, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    // The background is applied before navigationBarsPadding, so the bar color extends under the
    // system navigation bar while the icon and label stay above it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.chatBarBackground)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Campaign,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = colors.textTertiary,
        )
        Text(
            stringResource(if (isChannel) R.string.chat_readonly_channel else R.string.chat_readonly_group),
            color = colors.textTertiary,
            style = TextStyle(fontSize = 14.sp),
        )
    }
}

/**
 * Banniere affichee quand la conversation directe est bloquee ; elle propose
 * de debloquer.
 */
@Composable
fun BlockedBar(onUnblock: () -> Unit, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    // The danger color at 12% alpha tints the whole banner. Unlike the call banner, the Row itself
    // is not clickable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.danger.copy(alpha = 0.12f))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Block,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.danger,
        )
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.chat_blocked_title),
                color = colors.textPrimary,
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
            Text(
                stringResource(R.string.chat_blocked_body),
                modifier = Modifier.padding(top = 2.dp),
                color = colors.textSecondary,
                style = TextStyle(fontSize = 12.sp),
            )
        }
        // The TextButton is the only tappable part of this banner, so onUnblock fires only from
        // the unblock label.
        TextButton(onClick = onUnblock) {
            Text(
                stringResource(R.string.chat_unblock),
                color = colors.accent,
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * Notice persistante jusqu'au tap pour fermer. [error] ajoute une bordure
 * rouge et une icone d'avertissement.
 */
@Composable
fun ChatNotice(text: String, error: Boolean, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    val shape = RoundedCornerShape(12.dp)
    // dropShadow is applied before clip, so the shadow falls outside the rounded shape instead of
    // being cut off. clip then bounds the background, the optional border and the click ripple to
    // the 12dp corners. padding comes last, so the whole card, margins included, calls onDismiss.
    Row(
        modifier = modifier
            .dropShadow(shape, Shadow(radius = 12.dp, color = Color.Black.copy(alpha = 0.4f), offset = DpOffset(0.dp, 4.dp)))
            .clip(shape)
            .background(colors.surfaceTertiary)
            .then(
                if (error) Modifier.border(1.dp, colors.danger.copy(alpha = 0.4f), shape)
                else Modifier
            )
            .clickable(onClick = onDismiss)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The warning icon is composed only when error is true. With error false, the text starts
        // at the card's leading edge.
        if (error) {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Falcon.colors.dangerText,
            )
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = TextStyle(fontSize = 13.sp),
        )
        // The close glyph is decoration only. Dismissal comes from the card-wide clickable, so a
        // tap on the text dismisses just as a tap on the cross does.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colors.textTertiary,
        )
    }
}

/**
 * Barre d'actions du mode sélection : Copier / Transférer / Supprimer.
 * [count] = messages sélectionnés ; les actions s'éteignent à zéro (opacité
 * réduite). Icône au-dessus du libellé.
 */
@Composable
fun SelectionActions(
    count: Int,
    onCopy: () -> Unit,
    onForward: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    // Any count of zero or below gives false. That dims the row to 0.4 alpha and turns off clicks
    // in every action. A count of 1 or more restores full opacity and clicks.
    val enabled = count > 0
    // Barre d'actions plus grande (icones + libelles) pour un mode selection lisible.
    CapFontScale(1.24f) {
        // alpha is applied once on the Row, so all three actions dim together.
        // navigationBarsPadding comes after background, so the bar color also fills the system
        // inset.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .background(colors.chatBarBackground)
                .navigationBarsPadding()
                .alpha(if (enabled) 1f else 0.4f)
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(26.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Copy and Forward use the primary text color, while Delete uses the danger color.
            // SelectionAction applies the tint to both the icon and the label.
            SelectionAction(Icons.Filled.ContentCopy, stringResource(R.string.chat_copy), colors.textPrimary, enabled, onCopy)
            SelectionAction(Icons.AutoMirrored.Filled.Reply, stringResource(R.string.chat_forward), colors.textPrimary, enabled, onForward, mirrored = true)
            SelectionAction(Icons.Outlined.Delete, stringResource(R.string.chat_delete), colors.danger, enabled, onDelete)
        }
    }
}

/**
 * One selection button: the icon stacked above a single-line label. The enabled flag controls
 * clickability only, because the dimming is done by the parent row. widthIn(min = 68dp) gives
 * short labels a uniform minimum tap width. clip comes before clickable so the ripple follows the
 * rounded corners.
 */
@Composable
private fun SelectionAction(
    icon: ImageVector,
    title: String,
    tint: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    mirrored: Boolean = false,
) {
    Column(
        modifier = Modifier
            .widthIn(min = 68.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .size(19.dp)
                // Reply -> symetrique horizontale = la « fleche de transfert »
                // (la fleche de reponse pointe a gauche, miroir a droite).
                .then(if (mirrored) Modifier.scale(scaleX = -1f, scaleY = 1f) else Modifier),
            tint = tint,
        )
        // maxLines = 1 keeps each label on one line, so the three buttons keep the same height
        // within the centred row.
        Text(
            text = title,
            color = tint,
            maxLines = 1,
            style = TextStyle(fontSize = 11.sp),
        )
    }
}
