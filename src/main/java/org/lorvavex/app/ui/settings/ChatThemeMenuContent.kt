/*
 * Builds a custom theme's context menu: edit, copy share link and share as file, then a divider
 * and a destructive delete. Each of the first three actions clears menuFor first, so the menu
 * closes before the action runs. Edit and delete only hand the theme to the shared editing or
 * deleting state. Link sharing goes through the system clipboard, and file sharing goes through
 * shareThemeFile.
 */
package org.lorvavex.app.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconMenuSection

// Context menu of a custom chat theme tile.
@Composable
internal fun ChatThemeMenuContent(
    theme: CustomTheme,
    context: Context,
    menuFor: MutableState<String?>,
    editing: MutableState<Pair<CustomTheme, Boolean>?>,
    deleting: MutableState<CustomTheme?>
) {
    FalconMenuItem(stringResource(R.string.themes_edit), Icons.Outlined.Tune, {
        menuFor.value = null
        // The theme is paired with true in the editing state.
        editing.value = theme to true
    })
    FalconMenuItem(stringResource(R.string.themes_share_link), Icons.Outlined.Link, {
        menuFor.value = null
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        // The clipboard gets the theme's link, labelled with its name. If no clipboard service is
        // returned, nothing is copied, but the toast still shows.
        clipboard?.setPrimaryClip(ClipData.newPlainText(theme.name, theme.shareLink))
        // The toast shows the theme's name, not the copied link.
        Toast.makeText(context, theme.name, Toast.LENGTH_SHORT).show()
    })
    FalconMenuItem(stringResource(R.string.themes_share_file), Icons.Outlined.Description, {
        menuFor.value = null
        shareThemeFile(context, theme)
    })
    FalconMenuSection()
    FalconMenuItem(stringResource(R.string.action_delete), Icons.Outlined.Delete, {
        // Clears menuFor only if it still points at this theme, so a menu opened for another tile
        // stays open.
        if (menuFor.value == theme.id) {
            menuFor.value = null
        }
        // The theme is set for deletion whether or not menuFor was cleared.
        deleting.value = theme
    }, destructive = true)
}
