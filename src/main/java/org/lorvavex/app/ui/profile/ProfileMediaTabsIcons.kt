/*
 * Holds two composable lambdas, each drawing a small filled Material icon in the tint the caller
 * passes, with a null content description so screen readers skip it.
 */
package org.lorvavex.app.ui.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Tinted icons for the files and links media tabs. */
object ProfileMediaTabsIcons {

    /**
     * Kept as a lambda value, so it can be passed on as a tint-taking slot; drawn at 16 dp.
     */
    val descriptionIcon: @Composable (tint: Color) -> Unit = { tint ->
        Icon(
            imageVector = Icons.Filled.Description,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = tint,
        )
    }

    /**
     * Drawn at 15 dp, one dp smaller than the description icon.
     */
    val linkIcon: @Composable (tint: Color) -> Unit = { tint ->
        Icon(
            imageVector = Icons.Filled.Link,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = tint,
        )
    }
}
