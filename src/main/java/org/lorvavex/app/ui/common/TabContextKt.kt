@file:JvmName("TabContextKt")

package org.lorvavex.app.ui.common

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Static local: a read outside a provider throws, and a new value recomposes everything under it.
 */
val LocalTabContext = staticCompositionLocalOf<TabContext> {
    error("LocalTabContext спрашивают вне MainTabs")
}

/** Нижний отступ экрана вкладки: в режиме [BottomInset.Shared] — паддингом
 *  снизу; в любом режиме этот отступ считается уже занятым для вложенных insets. */
@Composable
fun Modifier.tabScreenInset(mode: BottomInset): Modifier {
    val context = LocalTabContext.current
    // Padding applies only in Shared mode, but the inset is consumed in every mode, so nested
    // inset padding does not add it again.
    return this
        .then(if (mode == BottomInset.Shared) Modifier.padding(bottom = context.bottomInset) else Modifier)
        .consumeWindowInsets(PaddingValues(bottom = context.bottomInset))
}

/** ContentPadding списков: базовые отступы + bottomInset снизу. */
@Composable
fun tabContentPadding(
    start: Dp = 0.dp,
    top: Dp = 0.dp,
    end: Dp = 0.dp,
    bottom: Dp = 0.dp,
): PaddingValues {
    val inset = LocalTabContext.current.bottomInset
    // The inset is added to the caller's bottom: 8.dp with an inset of 56.dp gives 64.dp.
    return PaddingValues(start, top, end, bottom + inset)
}
