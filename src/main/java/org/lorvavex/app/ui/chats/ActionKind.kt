/*
 * Describes each new-chat action tile as one enum entry that bundles its icon, its title and
 * subtitle string resource ids, and a tag string that identifies the tile.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.ui.graphics.vector.ImageVector
import org.lorvavex.app.R

/** Which action a tile performs. */
internal enum class ActionKind(
  val icon: ImageVector,
  val title: Int,
  val subtitle: Int,
  /** Tag identifying the tile. */
  val tag: String,
) {
  /**
   * Every tag follows the newchat.<action> pattern, so the three entries' tags stay distinct.
   */
  Group(Icons.Filled.Groups, R.string.newchat_group_title, R.string.newchat_group_subtitle, "newchat.group"),
  Contact(Icons.Filled.PersonAddAlt1,
    R.string.newchat_contact_title, R.string.newchat_contact_subtitle, "newchat.contact"),
  Channel(Icons.Filled.Campaign,
    R.string.newchat_channel_title, R.string.newchat_channel_subtitle, "newchat.channel"),
}
