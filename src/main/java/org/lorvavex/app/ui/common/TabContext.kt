package org.lorvavex.app.ui.common

import androidx.compose.ui.unit.Dp

/** То, что ядро отдаёт экрану вкладки. */
data class TabContext(
    /** Нижний отступ, который экран вкладки оставляет свободным. */
    val bottomInset: Dp,
    val scrollToTop: Int,
    val openChat: (String) -> Unit,
    val openProfile: (String) -> Unit,
    val openMyProfile: () -> Unit,
    val navigate: (String) -> Unit,
    /** По умолчанию — то же, что [navigate]. */
    val push: (String) -> Unit = navigate,
    val pop: () -> Unit = {},
)
