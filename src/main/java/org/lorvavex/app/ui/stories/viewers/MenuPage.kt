package org.lorvavex.app.ui.stories.viewers

/**
 * Private to this file, so only code here can refer to these pages.
 */
private enum class MenuPage { Main, Speed }
