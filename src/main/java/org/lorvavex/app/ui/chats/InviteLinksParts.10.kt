package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.Json
import org.lorvavex.app.R
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.FalconAlert

/**
 * Unknown keys in saved JSON are skipped instead of failing the decode.
 */
private val linkStateJson = Json { ignoreUnknownKeys = true }
/**
 * A null link saves nothing, and text that fails to decode restores as null instead of throwing.
 */
val InviteLinkSaver = Saver<InviteLink?, String>(
	save = { it?.let { link -> linkStateJson.encodeToString(InviteLink.serializer(), link) } },
	restore = { raw -> runCatching { linkStateJson.decodeFromString(InviteLink.serializer(), raw) }.getOrNull() },
)

// A new link is saved as "new", an existing one as its JSON.
val EditTargetSaver = Saver<EditTarget?, String>(
	save = {
		when (it) {
			null -> null
			// Restore checks this marker before decoding JSON. An encoded link is a JSON object,
			// so it cannot equal "new".
			EditTarget.New -> "new"
			is EditTarget.Existing -> linkStateJson.encodeToString(InviteLink.serializer(), it.link)
		}
	},
	restore = { raw ->
		if (raw == "new") EditTarget.New else runCatching { EditTarget.Existing(linkStateJson.decodeFromString(InviteLink.serializer(), raw)) }.getOrNull()
	},
)

@Composable fun HiddenBanner() {
	Text(
		stringResource(R.string.links_hidden),
		Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
			.clip(RoundedCornerShape(12.dp)).background(Falcon.colors.danger.copy(alpha = .12f))
			.padding(horizontal = 14.dp, vertical = 10.dp).testTag("links.hidden"),
		color = Falcon.colors.danger, textAlign = TextAlign.Center, style = FalconType.footnote.copy(fontWeight = FontWeight.Medium),
	)
}

@Composable
fun DangerRow(text: String, tag: String, onClick: () -> Unit) {
	GoldRow(text, tag, danger = true, onClick = onClick)
}

/**
 * Only a primary link that isn't mine gets the RevokeOther prompt. My own primary link and every
 * other link get the plain Revoke prompt.
 */
fun askRevoke(link: InviteLink): LinkAsk = if (link.isPrimary && !link.mine) LinkAsk.RevokeOther(link) else LinkAsk.Revoke(link)

@Composable
fun LinkAskDialog(ask: LinkAsk, kind: InviteChatKind, onDismiss: () -> Unit, onConfirm: () -> Unit) {
	// Every kind other than Group gets the channel wording.
	val group = kind == InviteChatKind.Group
	// DeleteAll uses the same text for groups and channels.
	val (title, text, action) = when (ask) {
		LinkAsk.Reset -> Triple(R.string.links_reset_q, if (group) R.string.links_reset_text_group else R.string.links_reset_text_channel, R.string.links_reset_action)
		is LinkAsk.Revoke -> Triple(R.string.links_revoke_q, if (group) R.string.links_revoke_text_group else R.string.links_revoke_text_channel, R.string.links_action_revoke)
		is LinkAsk.RevokeOther -> Triple(R.string.links_revoke_other_q, if (group) R.string.links_revoke_other_text_group else R.string.links_revoke_other_text_channel, R.string.links_action_revoke)
		is LinkAsk.Delete -> Triple(R.string.links_delete_q, if (group) R.string.links_delete_text_group else R.string.links_delete_text_channel, R.string.links_action_delete)
		is LinkAsk.DeleteAll -> Triple(R.string.links_delete_all_q, R.string.links_delete_all_text, R.string.links_action_delete_all)
	}
	// Every ask is shown as destructive, including Reset.
	FalconAlert(stringResource(title), onDismiss, message = stringResource(text), confirmText = stringResource(action), onConfirm = onConfirm, destructive = true, cancelText = stringResource(R.string.links_action_cancel))
}
