package org.lorvavex.app.ui.stories.viewers

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is built once when this object initialises, so every read returns the same instance
 * rather than a new one per recomposition.
 */
internal object ComposableSingletonsStoryActionMenu {
    val lambda1: @Composable () -> Unit = {
        SpeedGlyph()
    }

    val lambda2: @Composable () -> Unit = {
        Chevron()
    }

    val lambda3: @Composable () -> Unit = {
        MenuIcon(Icons.Outlined.People,MenuInk.gold)
    }

    val lambda4: @Composable () -> Unit = {
        Chevron()
    }
    val lambda5: @Composable () -> Unit = {
        MenuIcon(Icons.Outlined.Link,MenuInk.gold)
    }

    val lambda6: @Composable () -> Unit = {
        MenuIcon(Icons.Outlined.Visibility,MenuInk.gold)
    }

    val lambda7: @Composable () -> Unit = {
        Chevron()
    }

    /**
     * A null description leaves the check mark unlabelled for accessibility services; it is tinted
     * gold at 20 dp.
     */
    val lambda8: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MenuInk.gold
        )
    }
}
